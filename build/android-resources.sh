#!/usr/bin/env bash
# Build step for Robolectric (run by Maven in generate-sources): puts the classes of every AAR on
# the class path, links the app's resources with Capacitor's and the AARs' through Debian's aapt,
# gathers the assets and tells Robolectric where they are.
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [[ -d $dir/res ]]; then
    # aapt does not take <id name="…"/>; <item type="id" name="…"/> means the same.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# framework-res.apk stops at API 29: a stub "android" package declares, at its real id, the newer
# framework attribute that AndroidX uses (lStar).
stub=$target/android-stub
mkdir -p "$stub/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$stub/AndroidManifest.xml"
printf '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' \
  > "$stub/res/values/attrs.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -I "$framework" -F "$target/android-stub.apk"

cp -r src/main/assets/. "$target/assets/"
cp "$capacitor/assets/native-bridge.js" "$target/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml -A "$target/assets" "${res[@]}" \
  -I "$target/android-stub.apk" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" 2> >(grep -v "ResourceType W" >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.dalvenex.coach.preview
PROPS
