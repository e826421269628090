#!/usr/bin/env bash
# Makes the Android libraries usable from Maven: unpacks each AAR that copy-dependencies left in target/aar,
# puts its classes on the class path (main AARs in target/classes, test-only ones in target/test-classes),
# links the app's res/ with every AAR's res/ through aapt (the library R classes and the .ap_ that
# Robolectric loads) and writes Robolectric's test_config.properties.
set -euo pipefail
ROOT=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
X=$T/aar/x; mkdir -p "$X" "$T/classes" "$T/test-classes"
res=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  if [ -f "$T/aar/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  if [ ! -f "$d/.done" ] || [ ! -f "$out/.aar-$n" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g; s#<item name="android:lStar">[^<]*</item>##g; s# android:lStar="[^"]*"##g; s#<attr [^>]*name="android:lStar"[^>]*/>##g' {} +
    fi
    touch "$d/.done" "$out/.aar-$n"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
G=$T/generated-sources/aapt; rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res[@]}" -I "$FW" -J "$G" -F "$T/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the committed src/main/java/com/zenmevo/R.java (public.xml pins its ids).
rm -f "$G/com/zenmevo/R.java"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.zenmevo
P
