#!/usr/bin/env bash
# Unpacks each AAR that Maven resolved, puts its classes on the class path and makes every R class
# and the resources apk with Debian's aapt.
# Arguments: the AAR files joined by ':', the build folder, the classes folder.
set -euo pipefail
aars=$1 target=$2 classes=$3
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aars" "$target/generated-sources/r" "$classes"
res=(-S "$root/src/main/res")
packages=com.daldetec.jpushlibrary:com.daldetec.transferlibrary
IFS=: read -ra files <<< "$aars"
for aar in "${files[@]}"; do
    dir="$target/aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages" "${res[@]}"
