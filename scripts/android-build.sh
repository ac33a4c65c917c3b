#!/usr/bin/env bash
# Android build steps that Maven lacks (run by exec-maven-plugin in generate-sources): unpacks the
# AARs that maven-dependency-plugin copied to target/aars, their classes into target/classes and
# their resources beside the app's; Debian's aapt then builds the resource package and the R
# classes, and Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD/target
res=$base/aar-res
gen=$base/generated-sources/r
tools=$base/test-classes/com/android/tools
rm -rf "$res" "$gen"
mkdir -p "$base/classes" "$res" "$gen" "$tools"
resdirs=()
packages=()
for aar in "$base"/aars/*.aar; do
  dir=$res/$(basename "$aar" .aar)
  unzip -qq -o "$aar" -x "jni/*" -d "$dir" 2> /dev/null
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$base/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar; a local attr keeps
    # the R field android_lStar that the classes use.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e '/name="android:lStar"/d' {} +
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$base/resources.ap_" -m -J "$gen" \
  --custom-package com.vallelix --extra-packages "$extra"
cat > "$tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$base/resources.ap_
android_custom_package=com.vallelix
PROPS
