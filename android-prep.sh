#!/usr/bin/env bash
# Android build glue for Maven, run by exec-maven-plugin in generate-sources.
# usage: android-prep.sh <basedir> <build dir> <app package> <framework-res.apk> <android-all.jar> [extra R packages a:b]
#  1. each AAR in target/aars/*.aar: classes.jar + libs/*.jar -> target/aar-classes
#     (target/aars-test/*.aar, test-only AARs: -> target/aar-test-classes)
#  2. aapt (v1): app res + every AAR's res -> R.java for the app package and for every AAR package
#     that has resources (non-final ids), and target/resources.ap_
#  3. com/android/tools/test_config.properties on the test classpath (Robolectric binary resources)
#  4. target/android-all-stripped.jar: android-all without META-INF/*.kotlin_module, for kotlinc 1.7
set -euo pipefail
BASE=$1 OUT=$2 APP_PKG=$3 FRAMEWORK=$4 ANDROID_ALL=$5 MORE_PKGS=${6:-}
GEN=$OUT/generated-sources/r ASSETS=$OUT/merged-assets
rm -rf "$GEN" "$ASSETS" "$OUT/aar-x" "$OUT/aar-classes" "$OUT/aar-test-classes"
mkdir -p "$GEN" "$ASSETS" "$OUT/aar-x" "$OUT/aar-classes" "$OUT/aar-test-classes" "$OUT/test-classes/com/android/tools"

unjar() { unzip -qqo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' "${@:3}"; }

res=(-S "$BASE/src/main/res")
pkgs=()
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
for kind in aars aars-test; do
  dest=$OUT/aar-classes; [ $kind = aars-test ] && dest=$OUT/aar-test-classes
  for aar in "$OUT/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d=$OUT/aar-x/$(basename "$aar" .aar)
    unzip -qqo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # test-only AARs (androidx.test) carry Kotlin >= 1.9 module metadata that kotlinc 1.7 rejects
      if [ -f "$j" ]; then
        if [ $kind = aars ]; then unjar "$j" "$dest"; else unjar "$j" "$dest" 'META-INF/*.kotlin_module'; fi
      fi
    done
    [ $kind = aars ] || continue
    [ -d "$d"/res ] && res+=(-S "$d/res")
    [ -d "$d"/assets ] && cp -rn "$d/assets/." "$ASSETS/"
    # an R class is only needed for libraries that have resources
    if [ -s "$d"/R.txt ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" ${MORE_PKGS//:/ } | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" -A "$ASSETS" \
  -J "$GEN" ${extra:+--extra-packages "$extra"} -F "$OUT/resources.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
PROPS

if [ ! -f "$OUT/android-all-stripped.jar" ] || [ "$ANDROID_ALL" -nt "$OUT/android-all-stripped.jar" ]; then
  cp "$ANDROID_ALL" "$OUT/android-all-stripped.jar"
  zip -qd "$OUT/android-all-stripped.jar" 'META-INF/*.kotlin_module'
fi
