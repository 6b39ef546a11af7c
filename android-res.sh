#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin does for an app: puts every AAR's classes.jar on the
# class path (target/classes), links the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/resources.ap_, generates the libraries' R classes, merges the assets and writes
# the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/merged-assets" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ "$pkg" = androidx.viewpager ] || packages="$packages:$pkg"
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the short <id name="x"/> form that some AARs use.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done

cp -r "$CAP/assets/." src/main/assets/. "$T/merged-assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$T/merged-assets" -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" --extra-packages "$packages"
# The app's R class is committed with its ids; aapt's copy of it is dropped.
rm -rf "$T/generated-sources/r/app"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/merged-assets
android_resource_apk=$root/$T/resources.ap_
android_custom_package=app.valsarel.mobile
PROPS
