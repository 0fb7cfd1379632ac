#!/usr/bin/env bash
# The app's start: scripts/start.sh CALLS.json [SCREEN.png] builds the app and runs it under
# Robolectric with start/java/com/telvatix/start/AppStart.java (see README).
set -euo pipefail
here=$(pwd)
cd "$(dirname "$0")/.."
bash scripts/install-aars.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
args=()
for a in "$@"; do args+=("$(cd "$here" && realpath -m "$a")"); done
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.telvatix.start.AppStart "${args[@]}"
