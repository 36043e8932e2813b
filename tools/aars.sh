#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aars
# on the class path, and packages the app's resources with the libraries' ones (Debian's aapt), for
# Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/aapt $T/generated-sources/r
mkdir -p $T/aar $T/aapt $T/classes $T/aar-classes $T/test-aar-classes $T/generated-sources/r $T/test-classes/com/android/tools

res=() pkgs=()
for aar in $T/aars/*.aar; do
    n=$(basename "$aar" .aar) d=$T/aar/$n
    unzip -qo "$aar" -d "$d"
    case $n in monitor-*|espresso-idling-resource-*) out=$T/test-aar-classes ;; *) out=$T/aar-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither the <id name=".."/> form nor android:lStar (API 31)
        { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

cp -r $T/aar-classes/. $T/classes/

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/aapt/resources.ap_
# The checked-in R.java keeps the app's ids (res/values/public.xml gives aapt the same ones)
rm $T/generated-sources/r/com/elretor/admin/R.java
# core reads the lStar attribute under its android: name
f=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar "$f" ||
    sed -i -E 's/^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/' "$f"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=com.elretor.admin
EOF
