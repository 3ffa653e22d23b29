#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, makes R with aapt
# and compiles the native stand-ins in stubs/native with gcc.
set -euo pipefail
target="$1"
java_home="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
# packages whose R the code imports, beside the manifest's
r_packages="cn.velvirio.sc_uni_app:org.pjsip.pjsua2.app"

mkdir -p "$target/classes" "$target/test-aar-classes" "$target/aar-x" "$target/generated-sources/r" "$target/native"
res_args=()
unpack() {
  local aar="$1" into="$2" name dir
  name="$(basename "$aar" .aar)"
  dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$into" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -q -o "$jar" -d "$into" -x 'META-INF/*' || [ $? -eq 11 ]; }; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  local pkg
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -n "$pkg" ]; then r_packages="$r_packages:$pkg"; fi
}
for aar in "$target"/aar/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$target/aar/$(basename "$aar")" ] && continue
  unpack "$aar" "$target/test-aar-classes"
done
# apklib of the pull-to-refresh library: sources and res
for apklib in "$target"/apklib/*.apklib; do
  [ -f "$apklib" ] || continue
  dir="$target/apklib-x/$(basename "$apklib" .apklib)"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -q -o "$apklib" -d "$dir"; fi
  mkdir -p "$target/generated-sources/apklib"
  cp -r "$dir/src/." "$target/generated-sources/apklib/"
  res_args+=(-S "$dir/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  r_packages="$r_packages:$pkg"
done

main_res=()
[ -d "$root/src/main/res" ] && main_res=(-S "$root/src/main/res")
main_assets=()
[ -d "$root/src/main/assets" ] && main_assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  "${main_res[@]}" "${res_args[@]}" "${main_assets[@]}" \
  --extra-packages "$r_packages" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

# native stand-ins: one shared library per C file in stubs/native
for c in "$root"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
