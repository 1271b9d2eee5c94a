#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): lays out the sources that compile, unpacks the
# AndroidX AARs and makes the R classes and the resource apk with Debian's aapt.
# $1: the build directory (target).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

# 1. src/main/java less the first-commit files that do not compile yet (build/not-compiling.txt).
rm -rf "$target/compiling"
cp -r src/main/java "$target/compiling"
sed -e "s/#.*//" -e "s/ *$//" build/not-compiling.txt | while read -r f; do
  if [ -n "$f" ]; then rm -f "$target/compiling/$f"; fi
done

# 2. AARs: classes into the class path, res into one folder each for aapt.
mkdir -p "$target/classes" "$target/test-classes"
res_args=() packages=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$target/aar/unpacked/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
      # aapt 1 takes no <id name=".."/> shorthand
      if [ -d "$dir/res/values" ]; then
        sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
      fi
    fi
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/*.SF' 'META-INF/*.RSA'); fi
    if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
      if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 3. R for the app package and every library package, and the apk that Robolectric reads.
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "com.solnero.base:${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
-I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solnero.caption
PROPS
