#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin:copy-dependencies
# has copied every AAR into target/aars/<scope>/<groupId>.<artifactId>.aar.
#  0. copies src/main/java into target/included-sources, less the paths build/excluded.txt names
#     (files that do not compile yet; README says why), so kotlinc and javac read the same set
#  1. unzips each AAR into target/aar/<scope>/<groupId>.<artifactId>/
#  2. expands classes.jar (+ libs/*.jar) of compile/runtime AARs into target/classes and
#     of test AARs into target/test-classes, so they sit on Maven's class paths
#  3. runs aapt: R.java for the app package and every library package, and a resources APK
# usage: android-resources.sh <basedir> <build-dir> <java.home>
set -euo pipefail
BASE=$1; TARGET=$2; JAVA_HOME_DIR=$3
JAR="$JAVA_HOME_DIR/bin/jar"; [ -x "$JAR" ] || JAR=jar
# unzip is ~20x faster than one `jar xf` JVM per archive; jar is the fallback
if command -v unzip >/dev/null; then extract() { unzip -qo "$1"; }; else extract() { "$JAR" xf "$1"; }; fi
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
AARS="$TARGET/aars"; OUT="$TARGET/aar"; GEN="$TARGET/generated-sources/r"; SRC="$TARGET/included-sources"

rm -rf "$SRC"; mkdir -p "$SRC"; cp -r "$BASE/src/main/java/." "$SRC/"
if [ -f "$BASE/build/excluded.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build/excluded.txt" | while read -r p; do
    if [ -n "$p" ]; then (cd "$SRC" && rm -rf $p); fi
  done
fi

rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

for scopeDir in "$AARS"/*/; do
  [ -d "$scopeDir" ] || continue
  scope=$(basename "$scopeDir")
  case "$scope" in test) dest="$TARGET/test-classes" ;; *) dest="$TARGET/classes" ;; esac
  for aar in "$scopeDir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d="$OUT/$scope/$name"
    mkdir -p "$d"; (cd "$d" && extract "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && extract "$j")
    done
  done
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

# aapt: app res first (highest priority), then each main-scope AAR's res as overlays; the app's assets, then the AARs'
RES=(-S "$BASE/src/main/res"); PKGS=()
[ -d "$BASE/src/main/assets" ] && RES+=(-A "$BASE/src/main/assets")
for d in "$OUT"/compile/* "$OUT"/runtime/*; do
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && RES+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
EXTRA=$(printf "%s\n" "${PKGS[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --extra-packages "$EXTRA" \
  -F "$TARGET/resources.ap_"
