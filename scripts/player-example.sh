#!/usr/bin/env bash
# The player SDK's example: scripts/player-example.sh [--cast] [--serve DIR [--config | --ads DIR | --drm | --tracks | --buffer | --live | --vr]] URL TYPE
# (start/java/com/bitmovin/player/example/PlayerExample.kt; see README).
set -euo pipefail
here=$(pwd)
cd "$(dirname "$0")/.."
bash scripts/install-aars.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
args=()
for a in "$@"; do
  if [ -e "$here/$a" ] || [ -e "$a" ]; then args+=("$(cd "$here" && realpath -m "$a")"); else args+=("$a"); fi
done
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.bitmovin.player.example.PlayerExample "${args[@]}"
