#!/usr/bin/env bash
# Android code and resource generation for the plain-Maven build, run by exec-maven-plugin at
# generate-sources (after maven-dependency-plugin copied the AARs), or by hand:
#   bash build/android-gen.sh <project basedir> <project build dir>
# Makes <build>/generated-sources/android (R for the app and every AAR package, the AIDL stubs),
# <build>/resources.ap_ (the resource apk Robolectric loads), the AARs' classes in <build>/classes
# and <build>/test-classes, and <build>/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd)
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/android
rm -rf "$gen" "$out/aar" "$out/resources.ap_"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# 1. unpack the AARs and merge their classes into the class output folders
unpack() { # $1 = main|test, $2 = classes folder
  local f d j
  for f in "$out/aar-files/$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$out/aar/$1/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack main "$out/classes"
unpack test "$out/test-classes"

# 2. AIDL -> Java
find "$base/src/main/aidl" -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -I"$base/src/main/aidl" -o"$gen"

# 3. aapt: the app's res first, each AAR's res as overlay; aapt v1 wants <item type="id"> for <id>
find "$out"/aar/main/*/res -path '*/values*/*.xml' -print0 2>/dev/null |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
res=(-S "$base/src/main/res"); pkgs=()
for d in "$out"/aar/main/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$gen" -F "$out/resources.ap_"

# 4. tell Robolectric where the manifest and the resource apk are
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
