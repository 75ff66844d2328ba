#!/usr/bin/env bash
# Runs Debian's aapt within the Maven build: makes R.java for the app and for each AAR that has
# resources, and the resource apk that Robolectric reads.
# Usage: aapt-r.sh AAR_DIR R_OUT_DIR APK_OUT FRAMEWORK_RES_APK
set -euo pipefail
aar_dir=$1 r_out=$2 apk=$3 framework=$4
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$r_out" && mkdir -p "$r_out" "$(dirname "$apk")"
res_args=(-S "$root/src/main/res")
packages=()
for lib in "$aar_dir"/*/; do
  [ -s "$lib/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  [ -d "$lib/res" ] || continue
  # framework-res.apk is API 29: folders for newer APIs would name attributes it lacks.
  find "$lib/res" -mindepth 1 -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  # aapt 1 reads ids only in their <item type="id"> form; android:lStar is newer than API 29.
  find "$lib/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
  res_args+=(-S "$lib/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$r_out" -F "$apk"
