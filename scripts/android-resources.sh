#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the support library AARs on the
# class path, makes R and the resource APK with Debian's aapt, and tells Robolectric where they are.
# Arguments: the project folder, the build folder, aapt's framework-res.apk.
set -euo pipefail
base=$1
out=$2
framework=$3

res_args=()
packages=()
for kind in main test; do
    dest=$out/classes
    [ "$kind" = test ] && dest=$out/test-classes
    mkdir -p "$dest"
    for aar in "$out"/aar/"$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/aar-unpacked/$kind/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/app.ap_"

mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$base/src/main/AndroidManifest.xml" "$out/app.ap_" com.bellaro.parakeet.sounds \
    > "$out/test-classes/com/android/tools/test_config.properties"
