#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources.
#   $1 = ${project.build.directory}   $2 = @capacitor/android version
set -euo pipefail
T="$1"; CAP_VERSION="$2"
BASE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
CAP="$T/capacitor/package/capacitor/src/main"

# 1. @capacitor/android sources from npm (cached in target/ until mvn clean)
if [ ! -d "$CAP/java" ]; then
  mkdir -p "$T/capacitor"
  ( cd "$T/capacitor" && npm pack "@capacitor/android@$CAP_VERSION" --silent >/dev/null \
      && tar xzf "capacitor-android-$CAP_VERSION.tgz" )
fi

# 2. AAR classes: compile-scope AARs -> target/classes, test-only AARs -> target/test-aar-classes
rm -rf "$T/aars"; mkdir -p "$T/aars" "$T/classes" "$T/test-aar-classes"
for aar in "$T"/aar-files/all/*.aar; do
  name="$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$T/aars/$name"
  if [ -f "$T/aar-files/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-aar-classes"; fi
  for jar in "$T/aars/$name/classes.jar" "$T"/aars/"$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
done

# 3. Library resources (androidx.core declares android:lStar, absent from the API-29 framework-res.apk)
RES_ARGS=(-S "$BASE/src/main/res" -S "$CAP/res")
PKGS=(com.getcapacitor.android)
for dir in "$T"/aars/*; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -f "$T/aar-files/main/$(basename "$dir").aar" ] || continue      # main AARs only
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    RES_ARGS+=(-S "$dir/res")
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.coordinatorlayout ]; then PKGS+=("$pkg"); fi
done

# 4. Assets = app assets + Capacitor's native-bridge.js
rm -rf "$T/assets"; mkdir -p "$T/assets"
cp -r "$BASE/src/main/assets/." "$T/assets/"
cp -r "$CAP/assets/." "$T/assets/"

# 5. aapt2 (from Debian's aapt package): compile each res dir, link with the pinned ids
GEN="$T/generated-sources/aapt"; FLAT="$T/aapt-flat"
# framework-res.apk is API 29: attributes of later APIs are left out of the copy that aapt2 links
# (Robolectric reads the full manifest)
sed -E 's/ ?android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/link-manifest.xml"
rm -rf "$GEN" "$FLAT"; mkdir -p "$GEN" "$FLAT"
LINK_ARGS=(); i=0
for ((k=${#RES_ARGS[@]}-1; k>=0; k-=2)); do          # lowest priority first, app res last
  i=$((i+1)); aapt2 compile --dir "${RES_ARGS[$k]}" -o "$FLAT/$i.zip"
  LINK_ARGS+=(-R "$FLAT/$i.zip")
done
aapt2 link -o "$T/res.ap_" -I "$FRAMEWORK_RES" --manifest "$T/link-manifest.xml" \
  --auto-add-overlay --non-final-ids --stable-ids "$BASE/src/main/stable-ids.txt" --emit-ids "$T/emitted-ids.txt" \
  --java "$GEN" --custom-package com.obvilio.muslim --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -A "$T/assets" "${LINK_ARGS[@]}"
# the app R and the coordinatorlayout R are checked-in sources: drop aapt2's copies
rm -f "$GEN/com/obvilio/muslim/R.java" "$GEN/androidx/coordinatorlayout/R.java"

# 6. every id pinned in stable-ids.txt must be in the resource table with that value
aapt dump resources "$T/res.ap_" > "$T/res-dump.txt"
python3 - "$BASE/src/main/stable-ids.txt" "$T/res-dump.txt" <<'PY'
import re, sys
want = {(t, n): int(i, 16) for t, n, i in
        re.findall(r'^[\w.]+:(\w+)/([\w.]+) = 0x([0-9a-f]+)$', open(sys.argv[1]).read(), re.M)}
have = {(t, n): int(i, 16) for i, t, n in
        re.findall(r'spec resource 0x([0-9a-f]+) [\w.]+:(\w+)/([\w.]+):', open(sys.argv[2]).read())}
bad = [(k, hex(v), hex(have[k]) if k in have else None) for k, v in want.items() if have.get(k) != v]
if bad: sys.exit('pinned ids differ: %s' % bad)
print('aapt: %d pinned ids verified, %d resources total' % (len(want), len(have)))
PY
