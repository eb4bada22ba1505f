#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aar/main and target/aar/test, puts their classes into target/classes
# and target/test-classes, makes R and target/resources.ap_ with Debian's aapt, and writes
# the file through which Robolectric finds the app's manifest and resources.
set -eu
cd "$(dirname "$0")"
top=$PWD
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
pkgs=()
for scope in main test; do
    out=$top/target/classes
    [ "$scope" = test ] && out=$top/target/test-classes
    mkdir -p "$out"
    for aar in target/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$top/target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "$top/$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" "${res[@]}" \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.myapp.utente.nfcapp01
PROPS
