#!/usr/bin/env bash
# Makes R (for the app and each AAR's package) and the compiled resources with Debian's aapt,
# puts the AARs' classes on the class path (target/classes) and tells Robolectric where the resources are.
set -euo pipefail
base=$1; framework=$2
t=$base/target; aars=$t/aars; gen=$t/generated-sources/r; cls=$t/classes
mkdir -p "$gen" "$cls" "$t/test-classes/com/android/tools"
res=(); [ -d "$base/src/main/res" ] && res=(-S "$base/src/main/res"); pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}; [ "$d/AndroidManifest.xml" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; touch "$d/AndroidManifest.xml"; }
  [ -f "$d/classes.jar" ] && (cd "$cls" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  pkgs+=("$pkg")
  # aapt 10 (API 29) knows no android:lStar (API 31): core's colour-state-list styleable drops it here
  # and gets the field name back below, pointing at its app-attribute twin. It also wants <item type="id">
  # for <id>, and no format on a framework attribute (constraintlayout).
  [ -f "$d/res/values/values.xml" ] && sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
  res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -I "$framework" -J "$gen" -F "$t/resources.ap_"
core=$gen/androidx/core/R.java
grep -q 'ColorStateListItem_android_lStar' "$core" || \
  sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$core"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.cyrobex.tdlink.o2
EOT
