#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources: android-prepare.sh <basedir> <target>
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"

# 1. unpack every AAR once; put classes.jar + libs/*.jar (and plain jars) on the class path dirs
for scope in main test; do
  dest="$T/classes"; [ $scope = test ] && dest="$T/test-classes"
  mkdir -p "$T/aar/$scope"
  for f in "$T"/androidx/$scope/*; do
    name=$(basename "$f"); stamp="$T/aar/$scope/$name.done"
    [ -e "$stamp" ] && continue
    case "$name" in
      *.aar)
        d="$T/aar/$scope/${name%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
        for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done ;;
      *.jar) unzip -q -o "$f" -d "$dest" ;;
    esac
    touch "$stamp"
  done
done

# 2. resources: app res first (wins), then every library res dir; R classes for every library package
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes on a copy: <id name=x/> is aapt2-only syntax
    r="$T/res-libs/$(basename "$d")"; rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res" "$r/"
    find "$r/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    RES_ARGS+=(-S "$r/res")
  fi
done
GEN="$T/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# foregroundServiceType="systemExempted" (API 34) is unknown to the API 29 framework-res.apk, so aapt
# reads a copy without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"; sed 's/ android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" \
  --extra-packages "$EXTRA"

# android:lStar (API 31) was dropped from the styleable above; give androidx.core its field back,
# aliased to the app-namespace lStar slot (used by ColorStateListInflaterCompat)
sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' \
  "$GEN/androidx/core/R.java"

# 3. the app's own R.java is committed by hand: check ids match, then drop the generated one
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
APP_R_GEN="$GEN/${APP_PKG//.//}/R.java"
APP_R_SRC="$BASE/src/main/java/${APP_PKG//.//}/R.java"
python3 - "$APP_R_SRC" "$APP_R_GEN" <<'PY'
import re,sys
def ids(p):
    out={}; cls=None
    for line in open(p):
        m=re.search(r'class (\w+)',line)
        if m: cls=m.group(1)
        m=re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)',line)
        if m and cls: out[(cls,m.group(1))]=int(m.group(2),16)
    return out
src,gen=ids(sys.argv[1]),ids(sys.argv[2])
bad=[(k,hex(v),hex(gen.get(k,0))) for k,v in src.items() if gen.get(k)!=v]
if bad: print("committed R.java disagrees with aapt:",bad); sys.exit(1)
print(f"R.java check: {len(src)} committed ids match aapt")
PY
rm -f "$APP_R_GEN"

# 4. tell Robolectric where the manifest and binary resources are
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
