#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the AARs' classes on the class paths and
# lets Debian's aapt write R.java and the compiled resources (resources.ap_) that Robolectric loads.
# Arguments: aar-dir classes-dir test-classes-dir gen-dir resource-apk framework-res.apk
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 gen=$4 apk=$5 framework=$6
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$test_classes" "$gen"

unpack() { # aar, unpack-dir, classes-dir
    rm -rf "$2"; mkdir -p "$2"
    unzip -qo "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$3"
    done
    return 0
}

res_args=(-S "$root/src/main/res")
packages="com.allavan.ui.demo:com.android.shop"
for aar in "$aars"/runtime/*.aar; do
    dir="$aars/unpacked/$(basename "$aar" .aar)"
    unpack "$aar" "$dir" "$classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case ":$packages:" in *":$pkg:"*) ;; *) packages="$packages:$pkg" ;; esac
    fi
done
for aar in "$aars"/test/*.aar; do
    [ -f "$aars/runtime/$(basename "$aar")" ] && continue
    unpack "$aar" "$aars/unpacked-test/$(basename "$aar" .aar)" "$test_classes"
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$root/src/main/assets" -I "$framework" -J "$gen" --extra-packages "$packages" -F "$apk"
