#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to target/aar/.
# Puts the AARs' classes on the class path (target/classes), generates and compiles their R classes with
# aapt v1, and points Robolectric at the resulting binary resources.
set -eu
T=$PWD/target
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$T/classes"; done
done
# aapt v1 predates aapt2's <id name=".."/> shorthand
sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|' "$T"/aar/*/res/values*/*.xml
# Debian's framework-res.apk is API 29: declare the newer framework attributes the AARs use, at their real ids
mkdir -p "$T/fw/res/values"
echo '<manifest package="android"/>' > "$T/fw/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/fw/res/values/attrs.xml"
aapt package -f -x -M "$T/fw/AndroidManifest.xml" -S "$T/fw/res" -F "$T/fw.apk"
# The manifest Robolectric sees (via resources.ap_) is the app's
cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
# One R class per AAR package; the app's own package is steered to the first of them (its R.java is hand-written)
set -- $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T"/aar/*/AndroidManifest.xml | sort -u)
first=$1; shift
res=; for d in "$T"/aar/*/res; do res="$res -S $d"; done
rm -rf "$T/r"; mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" --custom-package "$first" --extra-packages "$(echo "$@" | tr ' ' :)" \
  $res -I /usr/share/android-framework-res/framework-res.apk -I "$T/fw.apk" -J "$T/r" -F "$T/resources.ap_" 2>"$T/aapt.log" \
  || { cat "$T/aapt.log"; exit 1; }
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
# Robolectric's binary resources mode: the manifest and resources come from this APK
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
