#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks every AAR's classes into target/classes,
# makes R and the resource apk with Debian's aapt over the app's, Capacitor's and the AARs' res,
# and writes the test_config.properties that tells Robolectric where they are.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar-x" "$T/assets" "$T/r"
mkdir -p "$T/classes/com/android/tools" "$T/assets" "$T/r"
cp -r $CAP/assets/. "$T/assets/"
res=(-S src/main/res -S $CAP/res); pkgs=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  if [ -d "$d/res" ]; then
    # aapt1 knows <item type="id"> but not the <id> that some AARs write.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --non-constant-id --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$T/assets" -J "$T/r" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=app.brateren.hrms
PROPS
