#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: puts each AAR's classes on the class path,
# links the app's and the libraries' resources with Debian's aapt, writes R for the library
# packages (the app's own R.java files are committed) and the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # R only for the packages whose classes read it
  if [ -f "$dir/classes.jar" ] && [ "$package" != androidx.recyclerview ] \
      && { unzip -p "$dir/classes.jar" || true; } | grep -qaF "${package//.//}/R\$"; then
    packages+=("$package")
  fi
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only as <item type="id">
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -F "$target/resources.ap_" -m -J "$target/generated-sources/r" --extra-packages "$extra"
rm -f "$target/generated-sources/r/com/torvevo/ahu/R.java" "$target/generated-sources/r/androidx/recyclerview/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.torvevo.ahu
CONFIG
