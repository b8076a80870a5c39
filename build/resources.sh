#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, merges their classes into target/aar-classes,
# runs aapt over the app's and the libraries' resources (R.java for each package and the .ap_
# resource package) and writes Robolectric's test_config.properties. Called by the pom.
set -euo pipefail
T="$PWD/target"
X="$T/aars-x"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/aar-classes" "$T/generated-sources/r" "$T/robolectric-config"
mkdir -p "$X" "$T/aar-classes" "$T/generated-sources/r" "$T/robolectric-config/com/android/tools"

res_args=(-S "$PWD/src/main/res")
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$X/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="…"/> in values files and knows no android:lStar (framework-res is API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>##g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$PWD/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"

# androidx.core reads ColorStateListItem_android_lStar, the attribute dropped above: give it lStar's index.
core_r="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.zalvolio.notificationassistant
PROPS
