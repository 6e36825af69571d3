#!/usr/bin/env bash
# Run by the pom in generate-sources. Unpacks the library AARs (copied by the dependency plugin)
# and puts their classes into target/classes, where they are on the compile and test class path;
# then runs Debian's aapt over the app's and the libraries' resources: it writes the R classes, a
# resource apk, and the test_config.properties through which Robolectric finds the manifest,
# resources and assets.
set -euo pipefail
target=$1
aars=$target/aar
gen=$target/generated-sources/r
config=$target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$gen" "$config"

classes=$target/classes
find "$aars" -name '*.aar' | while read -r aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$aar")
done
if [ ! -f "$classes/android/support/v7/app/AppCompatActivity.class" ]; then
  mkdir -p "$classes"
  find "$aars" \( -name classes.jar -o -path '*/libs/*.jar' \) | sort | while read -r jar; do
    (cd "$classes" && jar xf "$jar")
  done
  rm -rf "$classes/META-INF"
fi

res_args=()
packages=()
while read -r manifest; do
  dir=$(dirname "$manifest")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
  fi
done < <(find "$aars" -name AndroidManifest.xml | sort)

assets=()
[ -d assets ] && assets=(-A assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M AndroidManifest.xml -S res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F "$target/resources.ap_"

root=$(pwd)
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/assets
android_custom_package=com.mivorio.dev794332.app1043106
PROPS
