#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into target/aars, and compiles the
# app's resources with Debian's aapt into unnamed.R and a resource APK that Robolectric reads.
# Usage: tools/resources.sh <app id> <build dir>   (run by Maven in generate-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
app_id="$1"
t=$(realpath -m "${2:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-res/values" "$t/generated-sources/r"

unpack() { # unpack <aar> <classes dir>: classes.jar into the classes dir, res/ into aar-res
  local aar="$1" name; name=$(basename "$aar" .aar)
  local dir="$t/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qo "$dir/classes.jar")
  rm -f "$dir/classes.jar"
}
res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  unpack "$aar" "$t/classes"
  name=$(basename "$aar" .aar)
  if [ -d "$t/aar-res/$name/res" ]; then
    res_args+=(-S "$t/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$t"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-classes"; done

# APPID is a build setting (Maven property app.id).
cat > "$t/generated-res/values/appid.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="APPID" translatable="false">$app_id</string>
</resources>
XML

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$t/generated-res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package unnamed ${extra:+--extra-packages "$extra"}

# Robolectric's native graphics (for the start's picture) exist for Linux on x86-64 only.
mkdir -p "$t/test-classes/launch"
if [ "$(uname -s)-$(uname -m)" = Linux-x86_64 ]; then
  echo graphicsMode=NATIVE > "$t/test-classes/launch/robolectric.properties"
else
  rm -f "$t/test-classes/launch/robolectric.properties"
fi

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=unnamed
PROPS
