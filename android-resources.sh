#!/usr/bin/env bash
# Run by Maven in generate-sources: gives the androidx AARs (copied to OUT/aars) to the build.
# Unzips their classes into CLASSES, links src/main/res with their resources into one resource apk
# (Debian's aapt), compiles the androidx R classes, and tells Robolectric where the manifest and the
# resource apk are. The committed R.java stays the app's R.
# Usage: android-resources.sh OUT CLASSES TEST_CLASSES
set -euo pipefail
out=$1 classes=$2 test_classes=$3
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$out/gen"
mkdir -p "$out/aar" "$out/gen" "$classes"
res_args=() packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt1 does not know the <id name="..."/> shorthand of newer AARs.
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

aapt package -f --auto-add-overlay -m \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/gen" -F "$out/resources.ap_"
rm "$out/gen/com/milario/printcompanion/R.java"
find "$out/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$classes"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.milario.printcompanion
EOF
