#!/bin/sh
# Compiles src/main/res with the library resources of the aar dependencies into target/resources.ap_
# and writes the libraries' R classes; the app's own R stays the one in src/main/java.
set -e
t=target; u=$t/aar-unpacked; gen=$t/generated-sources/aapt
rm -rf $u $gen; mkdir -p $u $gen $t/classes
S=""; P=""
for a in $t/aars/*.aar; do
  n=$(basename $a .aar)
  unzip -q -o $a -d $u/$n
  unzip -q -o $u/$n/classes.jar -d $t/classes -x 'META-INF/MANIFEST.MF'
  if [ -n "$(ls $u/$n/res 2>/dev/null)" ]; then
    S="$S -S $u/$n/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $u/$n/AndroidManifest.xml)"
  fi
done
# Debian's aapt knows the attributes of API 29 only; core declares android:lStar (API 31).
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $u/core-*/res/values/values.xml
# aapt2's <id name="x"/> is <item type="id" name="x"/> to aapt.
sed -i 's|<id name=|<item type="id" name=|' $u/*/res/values/values.xml
# dataExtractionRules is API 31 too: aapt reads a copy without it (Robolectric reads the manifest itself).
grep -v 'android:dataExtractionRules=' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $t/resources.ap_ --extra-packages ${P#:}
rm $gen/com/example/cellsurvey/R.java
