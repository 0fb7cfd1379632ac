#!/usr/bin/env bash
# Links src/main/res with the resources of the Android libraries (unpacked by install-aars.sh)
# using Debian's aapt2: writes com.telvatix.R and each library's R into target/generated-sources/r,
# the resource package into target/android/, and the test_config.properties that tells
# Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/flat" target/generated-sources/r target/classes/com/android/tools
overlays=()
packages=()
for d in target/aars/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  name=$(basename "$d")
  aapt2 compile --dir "$d/res" -o "$out/flat/$name.zip"
  overlays+=(-R "$out/flat/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
aapt2 link -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" \
  -A src/main/assets --java target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.telvatix
PROPS
