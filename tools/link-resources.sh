#!/usr/bin/env bash
# Run by Maven: unpacks the AndroidX AARs' classes onto the class path, links their resources and the app's
# with Debian's aapt2 into R and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf $t/aar $t/res
mkdir -p $t/classes $t/aar $t/res $t/generated-sources/r $t/test-classes/com/android/tools
packages=() zips=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o $t/res/"$name".zip
    zips+=(-R $t/res/"$name".zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" --java $t/generated-sources/r \
  -o $t/resources.ap_ "${zips[@]}" -R $t/res/app.zip
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
