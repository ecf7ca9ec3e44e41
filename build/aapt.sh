#!/bin/bash
# Unpacks the AARs' classes onto the class path and runs aapt over the app's and the AARs' resources:
# generated R classes in target/generated-sources/r, the resources apk and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res)
PKGS=co.lantavio.motifitshared
for a in $T/aars/*.aar; do
    d=${a%.aar}/
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    case "$d" in
        */monitor-*|*/espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    for j in "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -d "$d/res" ] && [ "$out" = $T/classes ]; then
        RES+=(-S "$d/res")
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
    -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=co.lantavio.motifit
PROPS
