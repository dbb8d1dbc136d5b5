#!/bin/bash
# Unpacks the support library AARs onto the class path and runs Debian's aapt over the app's
# resources and theirs: R.java for the app and each library package, and the resource package
# that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
TARGET=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $TARGET/aar-unpacked $TARGET/classes $TARGET/test-classes/com/android/tools $TARGET/generated-sources/android
RES_ARGS=()
PKGS=()
for aar in $TARGET/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$TARGET/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d $TARGET/classes
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" \
    -A src/main/assets \
    -I $FRAMEWORK \
    -J $TARGET/generated-sources/android \
    -F $TARGET/resources.ap_ \
    --extra-packages "$EXTRA"
BASE=$(pwd)
cat > $TARGET/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$(cd $TARGET && pwd)/resources.ap_
android_custom_package=uk.dralarix.creflodollar
PROPS
