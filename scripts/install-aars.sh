#!/usr/bin/env bash
# Fetches the Android libraries (aar) the build uses, installs each one's classes.jar in the local
# Maven repository under the classifier "classes" (Maven cannot put an aar on a classpath), and
# unpacks each one's res/ and manifest into target/aars/ for aapt (scripts/android-res.sh). The pom
# local.android:aars:1, installed there too, depends on all of those jars; pom.xml depends on it.
set -euo pipefail
cd "$(dirname "$0")/.."
AARS="
androidx.activity:activity:1.2.4 androidx.annotation:annotation-experimental:1.0.0
androidx.appcompat:appcompat:1.3.1 androidx.appcompat:appcompat-resources:1.3.1
androidx.arch.core:core-runtime:2.1.0 androidx.asynclayoutinflater:asynclayoutinflater:1.0.0
androidx.autofill:autofill:1.1.0 androidx.coordinatorlayout:coordinatorlayout:1.0.0 androidx.core:core:1.5.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0
androidx.documentfile:documentfile:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0 androidx.fragment:fragment:1.3.6
androidx.interpolator:interpolator:1.0.0 androidx.legacy:legacy-support-core-ui:1.0.0
androidx.legacy:legacy-support-core-utils:1.0.0 androidx.lifecycle:lifecycle-livedata:2.0.0
androidx.lifecycle:lifecycle-livedata-core:2.3.1 androidx.lifecycle:lifecycle-runtime:2.3.1
androidx.lifecycle:lifecycle-viewmodel:2.3.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.3.1
androidx.loader:loader:1.0.0 androidx.localbroadcastmanager:localbroadcastmanager:1.0.0 androidx.media:media:1.2.1
androidx.mediarouter:mediarouter:1.0.0 androidx.palette:palette:1.0.0 androidx.print:print:1.0.0
androidx.recyclerview:recyclerview:1.1.0 androidx.savedstate:savedstate:1.1.0
androidx.slidingpanelayout:slidingpanelayout:1.0.0 androidx.swiperefreshlayout:swiperefreshlayout:1.0.0
androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.tracing:tracing:1.1.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
com.braze:android-sdk-base:25.0.0 com.facebook.fbjni:fbjni:0.3.0 com.facebook.soloader:soloader:0.10.4
com.facebook.react:react-android:0.71.11:release com.facebook.fresco:fbcore:2.5.0
com.google.android.datatransport:transport-api:3.0.0 com.google.android.datatransport:transport-backend-cct:3.0.0
com.google.android.datatransport:transport-runtime:3.0.0
com.google.android.exoplayer:exoplayer-common:2.14.2 com.google.android.exoplayer:exoplayer-core:2.14.2
com.google.android.exoplayer:exoplayer-dash:2.14.2 com.google.android.exoplayer:exoplayer-extractor:2.14.2
com.google.android.exoplayer:exoplayer-hls:2.14.2 com.google.android.exoplayer:exoplayer-smoothstreaming:2.14.2
com.google.android.exoplayer:exoplayer-ui:2.14.2
com.google.android.gms:play-services-ads-identifier:17.0.0 com.google.android.gms:play-services-base:17.1.0
com.google.android.gms:play-services-basement:17.1.0 com.google.android.gms:play-services-cast:18.1.0
com.google.android.gms:play-services-cast-framework:18.1.0 com.google.android.gms:play-services-cloud-messaging:16.0.0
com.google.android.gms:play-services-flags:17.0.0 com.google.android.gms:play-services-stats:17.0.0
com.google.android.gms:play-services-tasks:17.0.0
com.google.firebase:firebase-common:20.0.0 com.google.firebase:firebase-components:17.0.0
com.google.firebase:firebase-datatransport:18.0.0 com.google.firebase:firebase-encoders-json:18.0.0
com.google.firebase:firebase-iid-interop:17.1.0 com.google.firebase:firebase-installations:17.0.0
com.google.firebase:firebase-installations-interop:17.0.0 com.google.firebase:firebase-measurement-connector:19.0.0
com.google.firebase:firebase-messaging:22.0.0
"
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
mkdir -p target/aars
deps=""
classes=""
for c in $AARS; do
  IFS=: read -r g a v cl <<<"$c"
  deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>${cl:+<classifier>$cl</classifier>}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  classes+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><classifier>classes</classifier><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
cat > target/aars/pom.xml <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local</groupId><artifactId>aars</artifactId><version>1</version><packaging>pom</packaging>
<dependencies>$deps</dependencies></project>
POM
mvn -q -B -f target/aars/pom.xml dependency:resolve >/dev/null
for c in $AARS; do
  IFS=: read -r g a v cl <<<"$c"
  dir="$REPO/${g//.//}/$a/$v"
  aar="$dir/$a-$v${cl:+-$cl}.aar"
  jar="$dir/$a-$v-classes.jar"
  if [ ! -s "$jar" ]; then
    unzip -p "$aar" classes.jar > "$jar.tmp" && mv "$jar.tmp" "$jar"
    echo "$a-$v-classes.jar>=" >> "$dir/_remote.repositories"
  fi
  out="target/aars/$g.$a"
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
done
mkdir -p "$REPO/local/android/aars/1"
cat > "$REPO/local/android/aars/1/aars-1.pom" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local.android</groupId><artifactId>aars</artifactId><version>1</version><packaging>pom</packaging>
<dependencies>$classes</dependencies></project>
POM
echo "aars-1.pom>=" > "$REPO/local/android/aars/1/_remote.repositories"
