#!/usr/bin/env bash
# Unpacks each AAR, puts its classes.jar into the compile output, and links src/main/res with
# every AAR's res/ into R.java (the app's and each library's) and one resources apk.
set -euo pipefail
aars=$1 out=$2
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes"
args=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    # LolliPin's layouts need a ripple library's attributes that no registry serves; its lock
    # screen is not shown here, so only its classes are used.
    [[ $aar == *lollipin* ]] && continue
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$out/resources.ap_"
