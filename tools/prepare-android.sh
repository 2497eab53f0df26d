#!/usr/bin/env bash
# Run by Maven in `initialize`: unzips the AARs that maven-dependency-plugin copied (classes into target/classes,
# res/ into aapt's -S list), runs Debian's aapt v1 over the app's and the AARs' resources (R classes and the
# resource package Robolectric loads), and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"
framework="$2"
t="$base/target"
manifest="$base/src/main/AndroidManifest.xml"
rm -rf "$t/generated-sources/r" "$t/aar-res"
mkdir -p "$t/classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-libs" "$t/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
packages="com.lorvalio.core:com.lorvalio.linphone"
for aar in "$t"/aars/*.aar; do
  dir="$t/aar-res/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in "$t"/test-aars/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$t/test-libs/$(basename "$aar" .aar | sed 's/-[0-9.]*$//').jar"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/app.ap_"

cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$manifest
android_custom_package=com.lorvalio.scan.access
EOF
