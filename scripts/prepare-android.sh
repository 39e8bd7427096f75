#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of the AAR libraries on the class
# path, links the app's and the libraries' resources with aapt into target/resources.apk, writes R
# (package com.meltato, with same-id copies for the other packages that use R) and points
# Robolectric at the linked resources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

packages="com.lorsator.emapp:com.lorsator.android_resource"
res_args=()
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
    if [ -f "$dir/classes.jar" ]; then
      # libraries published against the old android.support names get their AndroidX names
      if [ "$(unzip -p "$dir/classes.jar" | grep -ac 'android/support/v[47]/\(view\|widget\|content\|app\)/\(Nested\|View\|Scroll\|Recycler\|Context\|Fragment\)')" != 0 ]; then
        java -cp "$T/tools/*" "$BASE/scripts/Jetify.java" "$dir/classes.jar" "$dir/classes-androidx.jar"
        mv "$dir/classes-androidx.jar" "$dir/classes.jar"
      fi
      unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # resource syntax that aapt v1 does not take, and folders for APIs the framework-res lacks
      rm -rf "$dir"/res/*-v3[0-9]*
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]*") format="[^"]*"#\1#' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" (name="android:)#<attr \1#' \
        -e 's#<dimen name="([^"]*)">(-?[0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$packages" \
  -F "$T/resources.apk"

echo "android_resource_apk=$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
