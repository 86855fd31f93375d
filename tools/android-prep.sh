#!/usr/bin/env bash
# Makes the Android parts of the build that Maven can't: unpacks the AAR dependencies
# (classes onto the class path, resources for aapt), then runs Debian's aapt to write R.java for the
# app and its libraries and the resources APK that Robolectric reads.
# Usage: android-prep.sh <basedir> <android work dir> <classes dir>
set -euo pipefail
base=$1; work=$2; classes=$3
cd "$base"
aars=$work/aars; out=$work/aar; gen=$work/gen; ids=$work/ids/res/values
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$gen" "$ids" "$classes"
resdirs=(); pkgs=()
while IFS= read -r aar; do
  rel=${aar#"$aars"/}; dir=$out/${rel%.aar}
  if [ ! -f "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # aapt v1 can't read some newer resource forms: rewrite the library copies.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
    fi
    touch "$dir/.stamp"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=("$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$aars" -name '*.aar' | sort)
# aapt v1 accepts @id/x only once x is known: declare every @+id of all resource folders up front.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "${resdirs[@]}" 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids/ids.xml"
sargs=(-S src/main/res); for d in "${resdirs[@]}"; do sargs+=(-S "$d"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sargs[@]}" -S "$work/ids/res" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I "$framework" -J "$gen" -F "$work/resources.ap_" --extra-packages "$extra"
