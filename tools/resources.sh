#!/usr/bin/env bash
# Generate-sources step of the Maven build: puts the unpacked AARs' classes on the class path and runs
# Debian's aapt over src/main/res and the AARs' res/, making the R classes the code imports and the
# resource APK that Robolectric loads.  Usage: tools/resources.sh BUILD_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$build/generated-sources/r
mkdir -p "$build/classes" "$build/test-libs" "$gen" "$build/generated-test-resources/com/android/tools"
res_args=(-S "$root/src/main/res")
packages=(in.bravebex.asia com.bravebex.main in.bravebex.video in.bravebex.launchers.base)
for file in "$build"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$build/aars/$name/
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  # androidx.test comes with Robolectric: test class path only
  case $name in androidx.test.*) dest=$build/test-libs ;; *) dest=$build/classes ;; esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$dest" >/dev/null 2>&1 || [ $? -eq 11 ]; }
  done
  if [ "$dest" = "$build/classes" ] && [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 dat \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$gen" --custom-package "${packages[0]}" --extra-packages "$extra" \
  -F "$build/resources.ap_"
# the pinyin decoder's stand-in, a native library as on the device; tests load it from the class path
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ "$build/test-libs/libjni_pinyinime.so" -nt "$root/stubs/native/jni_pinyinime.c" ] ||
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$root/stubs/native/jni_pinyinime.c" \
    -o "$build/test-libs/libjni_pinyinime.so"
cat > "$build/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=${packages[0]}
PROPS
