#!/usr/bin/env bash
# Links every file under src/main/java into target/src-main, except the first-commit files that the pom's
# build.excludes list keeps out of the build while they don't compile yet (kotlinc takes no exclude list).
# Usage: stage-sources.sh <source root> <staging folder> <excluded paths, one a line>
set -euo pipefail
src=$1 out=$2 excludes=${3:-}
rm -rf "$out"
mkdir -p "$out"
cd "$src"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##' | sort \
  | { grep -vxF -f <(printf '%s\n' $excludes; echo '//none') || true; } \
  | while read -r f; do
      mkdir -p "$out/$(dirname "$f")"
      ln -s "$src/$f" "$out/$f"
    done
echo "[stage-sources] $(find "$out" -type l | wc -l) files in the build"
