#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: the AARs' classes onto the class paths, R classes
# and the resource apk from Debian's aapt, and the source tree that kotlinc compiles (src/main/java
# less the files listed in build/excluded-sources.txt). Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
X=$T/aar/extracted
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r

res_args=()
packages=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [ -e "$T/aar/main/$name.aar" ] || dest=$T/test-classes
  if [ ! -d "$X/$name" ]; then
    mkdir -p "$X/$name"
    unzip -qo "$aar" -d "$X/$name"
    # Debian's aapt (API 29) reads no <id> tag (the older <item type="id"> says the same), nor lStar;
    [ -d "$X/$name/res" ] && find "$X/$name/res" -name '*.xml' -path '*/values*' \
      -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    # the resource sets qualified for APIs past 29 go.
    [ -d "$X/$name/res" ] && find "$X/$name/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?' -exec rm -rf {} +
    for jar in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; rm -f "$dest/module-info.class"
    done
  fi
  if [ "$dest" = "$T/classes" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ] && res_args+=(-S "$X/$name/res")
  fi
done

extra=$(printf '%s\n' ren.ahren.motomaintenance.core "${packages[@]}" | sort -u | grep -vx ren.ahren.motomaintenance | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -F $T/resources.ap_ --extra-packages "$extra" >/dev/null

# The source tree kotlinc compiles: every file of src/main/java but the excluded ones.
rm -rf $T/included-sources
mkdir -p $T/included-sources
(cd src/main/java && find . -type f) | while read -r f; do
  if ! grep -qxF "${f#./}" build/excluded-sources.txt; then
    mkdir -p "$T/included-sources/$(dirname "$f")"
    ln -s "$PWD/src/main/java/$f" "$T/included-sources/$f"
  fi
done

# Robolectric reads the app's manifest and resources from here.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T)/resources.ap_
android_custom_package=ren.ahren.motomaintenance
PROPS
