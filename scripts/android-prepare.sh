#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths,
# compiles the app's and the libraries' resources with aapt and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/aapt" "$T/aar-work"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/aapt" "$T/aar-work"

unpack_classes() { # aar, destination
  local work="$T/aar-work/$(basename "$1" .aar)"
  mkdir -p "$work"
  unzip -qo "$1" -d "$work"
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

packages=()
for aar in "$T"/aars/main/*.aar; do
  unpack_classes "$aar" "$T/classes"
  work="$T/aar-work/$(basename "$aar" .aar)"
  pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  has_r=0
  [ -s "$work/R.txt" ] && has_r=1
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    cp -r "$work/res" "$T/aar-res/$(basename "$aar" .aar)"
    has_r=1
  fi
  [ "$has_r" = 1 ] && packages+=("$pkg")
done
for aar in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  unpack_classes "$aar" "$T/test-classes"
done

# aapt v1 against the API-29 framework: drop android:lStar, rewrite the <id name=".."/> shorthand.
find "$T/aar-res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<attr name="android:lStar"[^>]*/>##g' \
  -e 's#<item name="android:lStar">[^<]*</item>##g' \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'

res_args=(-S src/main/res)
for d in "$T"/aar-res/*/; do res_args+=(-S "${d%/}"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.example.screenrecorder | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# BuildConfig.java of the first commit stays; aapt writes R for the app and every library package.
base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.example.screenrecorder
PROPS
