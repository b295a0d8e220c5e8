#!/usr/bin/env bash
# Resource step of the Maven build (called by maven-antrun-plugin): unpacks the AARs that
# maven-dependency-plugin copied, generates R for the app, de.brinobex and every AAR package with
# resources, packs target/resources.ap_ for Robolectric and puts the AARs' classes on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
res=()
packages=de.brinobex
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in $t/test-aars/*.aar; do
  dir=$t/aar/test-$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$packages"
