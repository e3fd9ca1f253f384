#!/usr/bin/env bash
# Build step run by Maven before compiling (see pom.xml): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars (their classes into target/classes, their res/
# folders for aapt), then runs Debian's aapt to make the resource table target/resources.ap_
# and the R classes of the app and of the project's other resource packages.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=(com.ralvavan.dp.reader com.ralvavan.dp.reader.engine com.ralvavan.utils com.ralvavan.dp.kioskwidgets com.ralvavan.dp.kioskkit)
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for dir in "$t"/aar/*/assets; do [ -d "$dir" ] && assets+=(-A "$dir"); done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
