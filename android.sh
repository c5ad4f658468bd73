#!/usr/bin/env bash
# Maven runs this at generate-sources. It puts the classes of the AndroidX closure copied to
# target/deps/main (and deps/test) into target/classes (and target/test-classes), then links the
# app's and the AARs' resources with aapt into target/resources.ap_ and an R class per library.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
args=()
pkgs=()
for kind in main test; do
  out=$T/classes
  [ $kind = test ] && out=$T/test-classes
  mkdir -p "$out"
  for f in "$T"/deps/$kind/*; do
    d=$T/aar/$(basename "$f")
    if [ ! -e "$d" ]; then
      mkdir -p "$d"
      case $f in
        *.jar) (cd "$out" && jar xf "$f") ;;
        *.aar)
          (cd "$d" && jar xf "$f")
          for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
          # Debian's aapt (v1, API 29) reads neither <id name=…/> nor the android:lStar attribute.
          [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} + ;;
      esac
    fi
    if [ $kind = main ] && [ -d "$d/res" ]; then
      args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
gen=$T/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$T/resources.ap_"
# The checked-in R.java holds the app's ids (pinned by res/values/public.xml).
rm -f "$gen/ro/evrefen/driverdash/R.java"
