#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to BUILD_DIR/aar-files and puts their classes on the classpath
# (BUILD_DIR/classes); then makes the R classes (the app's, the other R packages the code names, and each AAR's) with Debian's aapt,
# the resource apk Robolectric reads, and Robolectric's test_config.properties.
# Usage: aapt.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
for aar in "$build"/aar-files/*.aar; do
  dir=$build/aars/$(basename "$aar" .aar)
  [ "$dir/classes.jar" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir/classes.jar"
  # newer resource forms that aapt (v1) does not read: <id name=".."/>, a format on a framework attr,
  # and layouts naming an id before the view that declares it
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e '/<attr name="android:lStar"\/>/d' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # an empty classes.jar (umbrella AARs) has nothing to add; exit code 11 = only the excluded manifest is absent
    if [ -s "$jar" ]; then unzip -q -o "$jar" -d "$build/classes" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; fi
  done
done
out=$build/generated-sources/r
rm -rf "$out"; mkdir -p "$out" "$build/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=info.obvobex.lib.jobs:info.obvobex.aui.lt
for aar in "$build"/aar-files/*.aar; do
  dir=$build/aars/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=":$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  --extra-packages "$packages" -J "$out" -F "$build/resources.ap_"
# android:lStar (API 31) is not in the Android 10 framework: core reads its app-attribute twin instead
find "$out" -name R.java -exec sed -i \
  's/\( *\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=info.obvobex.startrackwebservices
PROPS
