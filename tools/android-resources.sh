#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml). Needs: apt-get install -y aapt android-framework-res unzip
#  1. unpacks every AAR that maven-dependency-plugin copied ($MAIN_AARS: compile/runtime scope,
#     $TEST_AARS: test-only) into $AAR_DIR/<artifactId>-<version>/
#  2. unzips each AAR's classes.jar and libs/*.jar into $CLASSES_DIR (target/classes) or, for test-only
#     AARs, $TEST_CLASSES_DIR (target/test-classes): kotlinc, javac and surefire see them there through
#     Maven's ordinary class path
#  3. runs aapt (v1) over the app's res + every AAR's res: R.java for the app package and for each
#     library package (--extra-packages) into $R_DIR, and the resources APK $RES_APK for Robolectric
set -euo pipefail
: "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}" "${MAIN_AARS:?}" "${TEST_AARS:?}" "${AAR_DIR:?}" \
  "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${R_DIR:?}" "${RES_APK:?}" "${FRAMEWORK_RES:?}"

for tool in aapt unzip; do
    command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$AAR_DIR" "$R_DIR"
mkdir -p "$AAR_DIR" "$R_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$(dirname "$RES_APK")"

shopt -s nullglob
unpack() { # <dir with .aar files> <where their classes go>
    local aar name jar
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$AAR_DIR/$name"
        for jar in "$AAR_DIR/$name/classes.jar" "$AAR_DIR/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        rm -f "$2/META-INF/MANIFEST.MF"
    done
}
unpack "$MAIN_AARS" "$CLASSES_DIR"
unpack "$TEST_AARS" "$TEST_CLASSES_DIR"

# AARs are built for aapt2; rewrite the aapt2-only forms that aapt v1 rejects:
#  <id name="x"/>                        -> <item type="id" name="x"/>  (aapt: "Found tag id where item is expected")
#  <attr format=".." name="android:x"/>  -> <attr name="android:x"/>     (aapt: "Attribute "android:x" has already been defined")
for xml in "$AAR_DIR"/*/res/values*/*.xml; do
    sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        "$xml"
done

args=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$R_DIR" -F "$RES_APK"
      -S "$RES_DIR")
[ -d "$ASSETS_DIR" ] && args+=(-A "$ASSETS_DIR")

# Library res (and assets) dirs go after the app's (the first -S wins on a clash), sorted for a stable order.
# Every library whose R.txt lists anything gets an R class (its code may use R.x.y of its dependencies).
pkgs=()
while IFS= read -r dir; do
    has_res=false
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && has_res=true
    $has_res && args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
    if $has_res || [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
        [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
done < <(find "$AAR_DIR" -mindepth 1 -maxdepth 1 -type d | sort)
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

echo "aapt ${args[*]}"
aapt "${args[@]}"
