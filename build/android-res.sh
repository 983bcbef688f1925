#!/usr/bin/env bash
# Android resource + AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
# usage: android-res.sh <basedir> <builddir> <framework-res.apk> <app-package>
# Inputs (written just before by maven-dependency-plugin:build-classpath, includeTypes=aar):
#   <builddir>/aar-main.txt  compile+runtime AARs, ':'-separated, Maven classpath order
#   <builddir>/aar-test.txt  all AARs incl. test scope (androidx.test:monitor, espresso-idling-resource)
# Outputs:
#   classes.jar (and libs/*.jar) of each main AAR unpacked into <builddir>/classes,
#   of each test AAR into <builddir>/test-classes;
#   R.java for the app package and every AAR package into <builddir>/generated-sources/r;
#   resource APK <builddir>/resources.ap_;
#   <builddir>/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$1; OUT=$2; FW=$3; APP_PKG=$4
AARS="$OUT/aars"
rm -rf "$AARS" "$OUT/generated-sources/r"
mkdir -p "$AARS" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r"

unpack() {   # unpack <aar> <classes-dir>; echoes the AAR dir
  local aar=$1 dest=$2 d
  d="$AARS/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>&1 | grep -v 'excluded filename not matched' >&2 || true; }
  done
  echo "$d"
}

SARGS=(-S "$BASE/src/main/res")
PKGS=()
IFS=: read -r -a LIST < "$OUT/aar-main.txt" || true
for aar in "${LIST[@]}"; do
  [ -n "$aar" ] || continue
  d=$(unpack "$aar" "$OUT/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know AAPT2's <id name="x"/> shorthand: rewrite it as <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
    SARGS+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
IFS=: read -r -a TLIST < "$OUT/aar-test.txt" || true
for aar in "${TLIST[@]}"; do   # aar-test.txt lists all scopes: skip the main ones
  [ -n "$aar" ] || continue
  case ":$(cat "$OUT/aar-main.txt"):" in *":$aar:"*) continue;; esac
  unpack "$aar" "$OUT/test-classes" >/dev/null
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 arsc \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${SARGS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
