#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-main and target/aar-test, puts their classes on
# the main and test class paths, and runs Debian's aapt to build R (the app's and each library's)
# and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
mkdir -p target/aar target/generated-sources/r
for aar in target/aar-main/*.aar target/aar-test/*.aar; do
    [ -e "$aar" ] || continue
    # The test folder also holds the main AARs: only the test-only ones are taken from it.
    [[ $aar == target/aar-test/* && -e target/aar-main/$(basename "$aar") ]] && continue
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    classes=target/classes
    [[ $aar == target/aar-test/* ]] && classes=target/test-classes
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ "$classes" = target/classes ]; then
        # aapt1 does not know aapt2's <id name="x"/>.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
