#!/usr/bin/env bash
# Does what the Android build would, for Maven (pom.xml runs it before compiling): unpacks the AARs'
# classes onto the class paths (test-scope ones onto the tests'), links the app's and the libraries'
# resources with aapt2 into target/app.apk, generates the libraries' R classes, and tells Robolectric
# where the manifest and the resources are.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/flat $T/generated-sources/r
mkdir -p $T/aar-x $T/flat $T/classes $T/test-classes/com/android/tools
aapt package -f -x -M stubs/android-attrs/AndroidManifest.xml -S stubs/android-attrs/res -F $T/android-attrs.apk
overlays=(); packages=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar); d=$T/aar-x/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o $T/flat/$name.zip; overlays+=(-R $T/flat/$name.zip); fi
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/app.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/android-attrs.apk \
  "${overlays[@]}" -R $T/flat/app.zip --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R classes are the ones compiled; public.xml gives their ids.
rm $T/generated-sources/r/watch/dawwirli/app/R.java $T/generated-sources/r/androidx/recyclerview/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=watch.dawwirli.app
PROPS
