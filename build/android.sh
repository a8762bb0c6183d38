#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars/{main,test}), puts their classes on the class
# paths, runs Debian's aapt over the app's res and theirs to make R and the resource package,
# and points Robolectric at it (com/android/tools/test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$root/target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=() pkgs=()
for scope in main test; do
  for a in "$t/aars/$scope"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$t/aar/$n
    if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$a" -d "$d"; fi
    [ "$scope" = test ] && [ -e "$t/aars/main/$n.aar" ] && continue
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$out" || [ $? = 11 ]; }
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$t/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$fw" -F "$t/iportal.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/iportal.ap_
android_custom_package=com.minonix.iportal
P
