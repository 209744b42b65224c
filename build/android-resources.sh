#!/usr/bin/env bash
# Does what the Android build would: unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, compiles all resources with aapt into target/resources.ap_ and the
# R classes into target/generated-sources/r, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

# Nothing to do when no input is newer than the last result
if [ -f "$target/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml \
        "$target/aars" build/android-resources.sh -newer "$target/resources.ap_" -print -quit)" ]; then
    exit 0
fi

rm -rf "$target/aar" "$target/generated-sources/r" "$target/gen-res"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/gen-res/values"

res_dirs=()
packages=()
for aar in "$target"/aars/*/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$target/classes"
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && unzip -qqo "$lib" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects <id name=".."/> and a format on android: attributes in these values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        res_dirs+=(-S "$dir/res")
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview.R is part of the sources (its attr ids cannot be reproduced by aapt)
        [ "$package" != androidx.cardview ] && packages+=("$package")
    fi
done

# Layouts may name @id/x before its @+id/x; declaring every id up front keeps aapt from failing
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$target"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
        sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$target/gen-res/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -S "$target/gen-res" -A src/main/assets \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ralnoren.android
EOF
