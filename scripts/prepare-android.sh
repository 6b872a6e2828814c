#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin): unpacks the AAR dependencies that Maven copied to target/aars
# onto the class paths, and builds R.java and the resources apk (app and library resources, library assets)
# with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
stamp=$T/android-prepared.stamp
if [ -f "$stamp" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res "$0" -newer "$stamp" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# Main-scope AARs go to target/classes, test-only ones to target/test-classes.
unpack() {
  for aar in "$1"/*.aar; do
    local dir="$T/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=(-S src/main/res)
packages=()
for dir in "$T"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/>, and framework-res (API 29) has no android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[^>]*></id>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
done
for dir in "$T"/aar/*/; do
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$T/assets" --custom-package com.solredor.app \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_custom_package=com.solredor.app
PROPS
touch "$stamp"
