#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R and the resource apk with Debian's aapt,
# points Robolectric at them, and builds the JNI stand-ins of stubs/native.
# Called by the pom in generate-sources: resources.sh <build dir> <framework-res.apk>
set -euo pipefail
B=$1
FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
# classes are made anew each build, so that nothing compiled from a file now left out stays
rm -rf "$B/classes" "$B/test-classes"
mkdir -p "$B/aar" "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools" "$B/native"

res_args=()
packages=()
for aar in "$B"/aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$B/aar/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        touch "$dir/.done"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$B/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")

aapt package -f -m --auto-add-overlay \
    -J "$B/generated-sources/r" \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${res_args[@]}" "${extra[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" \
    -F "$B/sh_jumpstore.ap_"

{
    echo "android_resource_apk=$B/sh_jumpstore.ap_"
    echo "android_merged_manifest=$ROOT/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.talbeza.android.sh_jumpstore"
    [ -d "$ROOT/src/main/assets" ] && echo "android_merged_assets=$ROOT/src/main/assets"
} > "$B/test-classes/com/android/tools/test_config.properties"

# JNI stand-ins: stubs/native/<name>.c becomes lib<name>.so
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$ROOT"/stubs/native/*.c; do
    [ -e "$c" ] || continue
    lib="$B/native/lib$(basename "$c" .c).so"
    if [ ! -f "$lib" ] || [ "$c" -nt "$lib" ]; then
        gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$lib" "$c"
    fi
done
