#!/bin/bash
# Build step run by Maven in generate-sources: puts the classes of each AAR on the class path,
# compiles the Android resources with aapt into the package Robolectric loads, generates R and
# writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res

packages=()
overlays=()
for scope in compile test; do
    dest=$T/classes
    [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        work=$T/aar-res/$name
        if [ ! -d "$work" ]; then
            mkdir -p "$work"
            unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
            for jar in "$work"/classes.jar "$work"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d "$dest" >/dev/null
            done
            if [ -d "$work/res" ]; then
                # aapt 1 does not know <id name="x"/> nor android:lStar
                find "$work/res" -name '*.xml' -path '*values*' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
            fi
        fi
        [ $scope = compile ] || continue
        pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        if [ -d "$work/res" ]; then
            overlays+=(-S "$work/res")
            [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
        fi
    done
done

extra="br.tv.ole.core:br.tv.ole.core_view"
for p in "${packages[@]}"; do extra="$extra:$p"; done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" \
    -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=br.tv.ole.oletv
PROPS
