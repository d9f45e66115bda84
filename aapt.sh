#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes into target/classes, and makes R.java and the compiled resources
# (target/re100.ap_, read by Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-unpacked
mkdir -p target/aar-unpacked target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="..."/> form of newer AARs.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/re100.ap_
