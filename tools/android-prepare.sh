#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources). No Gradle, no SDK:
#   1. installs Debian's aapt + android-framework-res (and unzip) with apt-get when missing (root only), and
#      stockfish, the UCI engine that the app and its tests run (engine.file's default)
#   2. unpacks target/aar/main-aars/*.aar -> target/aar/main/<name>/, rewrites their res/ for aapt1
#      (tools/AarResFix.java) and explodes each classes.jar (+ libs/*.jar) into target/classes;
#      target/aar/test-aars/*.aar (test-scoped, e.g. androidx.test:monitor) -> target/test-classes
#   3. writes target/aapt/AndroidManifest.xml (src/main/AndroidManifest.xml + package/uses-sdk if missing,
#      minus android: attributes API 29 lacks) and target/aapt/app-res (src/main/res, same rewrite as AARs)
#   4. runs aapt: target/generated-sources/r/<app package>/R.java (static final ids: usable in switch/case),
#      target/aapt/R.txt (every symbol) and target/aapt/resources.ap_ (resources.arsc, res/, assets/)
#   5. library R classes (androidx.appcompat.R, com.google.android.material.R, ...):
#      "subset" (default): tools/RClassGen.java writes each AAR package's R with only the symbols of that
#        AAR's own R.txt, valued from target/aapt/R.txt; an AAR with res/ but no R.txt gets aapt's full R;
#      "extra-packages": aapt --extra-packages writes the full merged R into every AAR package
#        (~2 MB of source each, 55 MB here: javac/kotlinc take ~6 s longer)
# Usage: android-prepare.sh <basedir> <build dir> <app package> [minSdk] [targetSdk] [subset|extra-packages] [own R packages]
set -euo pipefail

base=$1
build=$2
pkg=$3
min_sdk=${4:-21}
target_sdk=${5:-35}
r_mode=${6:-subset}
app_r_pkgs=${7:-}       # other packages of the app's own that import an R: a copy of the app's R each
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
STOCKFISH=/usr/games/stockfish

log() { echo "[android-prepare] $*"; }

# ------------------------------------------------------------------ 1. tools
missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f "$FRAMEWORK_RES" ] || missing+=(android-framework-res)
[ -x "$STOCKFISH" ] || missing+=(stockfish)
command -v unzip >/dev/null 2>&1 || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  if [ "$(id -u)" != 0 ]; then
    echo "[android-prepare] missing: ${missing[*]}; run: sudo apt-get install ${missing[*]}" >&2
    exit 1
  fi
  log "installing Debian packages: ${missing[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq "${missing[@]}" >/dev/null
fi

classes=$build/classes
test_classes=$build/test-classes

out=$build/aapt
mkdir -p "$out"
# the attrs framework-res (API 29) defines: AarResFix drops android:x attributes/style items it lacks
fw_attrs=$out/framework-attrs.txt
if [ ! -s "$fw_attrs" ]; then
  aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$fw_attrs"
fi

# ------------------------------------------------------------------ 2. AARs
# Maven copied this build's AARs into target/aar/{main,test}-aars (emptied first, so a dropped or upgraded
# library leaves nothing behind). When that set changes (names + checksums), everything derived from it is
# redone: the unpacked AARs and the class folder, which is still empty of compiled code at this phase.
java=java; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ] && java=$JAVA_HOME/bin/java
# unpack_aars <folder with .aar files> <unpack root> <class output folder> <fix res for aapt: yes|no>
unpack_aars() {
  local src=$1 root=$2 dest=$3 fix=$4 aar name d fp fresh_res=()
  fp=$( (cd "$src" 2>/dev/null && cksum -- *.aar 2>/dev/null) | sort || true)
  if [ -d "$root" ] && [ -f "$root.fingerprint" ] && [ "$(cat "$root.fingerprint")" = "$fp" ]; then
    return
  fi
  log "unpacking $(printf '%s' "$fp" | grep -c . || true) AARs from $src"
  rm -rf "$root" "$dest"
  mkdir -p "$root" "$dest"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d=$root/$name
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -d "$d/res" ] && fresh_res+=("$d/res")
    # classes.jar and libs/*.jar -> the class output folder (javac, kotlinc and surefire all read it)
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # aapt1 (Android 10) rejects some things newer AARs contain: rewrite them (tools/AarResFix.java)
  if [ "$fix" = yes ] && [ ${#fresh_res[@]} -gt 0 ]; then
    "$java" "$base/tools/AarResFix.java" --android-attrs "$fw_attrs" "${fresh_res[@]}"
  fi
  printf '%s' "$fp" > "$root.fingerprint"
}
unpack_aars "$build/aar/main-aars" "$build/aar/main" "$classes" yes
unpack_aars "$build/aar/test-aars" "$build/aar/test" "$test_classes" no    # classes only: res not packaged

# ------------------------------------------------------------------ 3./4. resources
gen=$build/generated-sources/r
manifest_src=$base/src/main/AndroidManifest.xml
manifest=$out/AndroidManifest.xml

# aapt1: "-S ... Multiple directories will be scanned and the first match found (left to right) will take
# precedence" -> app res first, then the AARs.
app_res=$out/app-res                 # src/main/res after tools/AarResFix.java (see below)
res_dirs=("$app_res")
extra_pkgs=()
lib_r=()
mapfile -t aar_dirs < <(ls -d "$build"/aar/main/*/ 2>/dev/null | sed 's#/$##' | sort)
for d in "${aar_dirs[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  has_res=0
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_dirs+=("$d/res")
    has_res=1
  fi
  # a library needs its own R class when it has resources or its R.txt lists some (of its dependencies)
  [ -n "$p" ] && [ "$p" != "$pkg" ] || continue
  if [ "$r_mode" = subset ] && [ -f "$d/R.txt" ]; then
    [ -s "$d/R.txt" ] && lib_r+=("$p=$d/R.txt")   # an empty R.txt: the library uses no R at all
  elif [ $has_res = 1 ] || [ -s "$d/R.txt" ]; then
    extra_pkgs+=("$p")                         # no R.txt to go by: full R from aapt
  fi
done
extra=$(printf '%s\n' "${extra_pkgs[@]}" | { grep -v '^$' || true; } | sort -u | paste -sd: -)
# a package that gets aapt's full R needs no subset R
lib_r_kept=()
for pr in "${lib_r[@]}"; do
  case ":$extra:" in *":${pr%%=*}:"*) ;; *) lib_r_kept+=("$pr") ;; esac
done

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

# up to date? (inputs: manifest, res, assets, unpacked AARs, tools/)
stamp=$out/.stamp
key="$r_mode|$extra|${res_dirs[*]}|$min_sdk|$target_sdk|$app_r_pkgs"
if [ -f "$stamp" ] && [ -f "$out/resources.ap_" ] && [ -d "$gen" ] && [ "$(cat "$stamp")" = "$key" ] \
   && [ -z "$(find "$manifest_src" "$base/src/main/res" "${asset_args[@]:1}" "$build/aar/main" "$0" "$base/tools" \
              -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  log "resources up to date"
  exit 0
fi

# Gradle-style manifests have no package attribute and no <uses-sdk>: add them.
AAPT_PKG="$pkg" AAPT_MIN="$min_sdk" AAPT_TARGET="$target_sdk" perl -0pe '
  my ($pkg, $min, $target) = @ENV{qw(AAPT_PKG AAPT_MIN AAPT_TARGET)};
  s/<manifest\b(?![^>]*\bpackage=)/<manifest package="$pkg"/s;
  s/(<manifest\b[^>]*>)/$1\n    <uses-sdk android:minSdkVersion="$min" android:targetSdkVersion="$target" \/>/s
    unless /<uses-sdk\b/;
' < "$manifest_src" > "$manifest.tmp"
mv "$manifest.tmp" "$manifest"

# the app's res/ goes through the same rewrite as the AARs' (a copy: src/ stays as it is), and so does the
# manifest (android: attributes newer than API 29, e.g. dataExtractionRules, are dropped for aapt)
rm -rf "$app_res"
mkdir -p "$app_res"
cp -R "$base/src/main/res/." "$app_res/"
"$java" "$base/tools/AarResFix.java" --android-attrs "$fw_attrs" "$app_res" "$manifest"

rm -rf "$gen" "$out/resources.ap_"
mkdir -p "$gen"
s_args=()
for r in "${res_dirs[@]}"; do s_args+=(-S "$r"); done

cmd=(aapt package -f -m
     --auto-add-overlay
     --no-version-vectors
     -M "$manifest"
     "${s_args[@]}"
     "${asset_args[@]}"
     -I "$FRAMEWORK_RES"
     -J "$gen"
     --custom-package "$pkg"
     ${extra:+--extra-packages "$extra"}
     --output-text-symbols "$out"
     -F "$out/resources.ap_")
printf '%q ' "${cmd[@]}" > "$out/aapt-command.txt"; echo >> "$out/aapt-command.txt"
log "aapt: ${#res_dirs[@]} res folders; library R classes: ${#lib_r_kept[@]} from R.txt, $(tr ':' '\n' <<<"$extra" | grep -c . || true) full (--extra-packages)"
"${cmd[@]}"
for p in $app_r_pkgs; do
  mkdir -p "$gen/${p//.//}"
  sed "s/^package $pkg;/package $p;/" "$gen/${pkg//.//}/R.java" > "$gen/${p//.//}/R.java"
done
if [ ${#lib_r_kept[@]} -gt 0 ]; then
  "$java" "$base/tools/RClassGen.java" "$out/R.txt" "$gen" "${lib_r_kept[@]}"
fi
echo "$key" > "$stamp"
log "wrote $out/resources.ap_ and R.java under $gen"
