#!/bin/sh
# Unpacks the AndroidX AARs into the class folders and makes resources.ap_ and the libraries' R classes with Debian's aapt
set -e; cd target; rm -rf aar/x gen; mkdir -p aar/x gen classes test-classes/com/android/tools; res=""; pkgs=""
for a in aar/*.aar; do
  d=aar/x/$(basename $a .aar); unzip -qo $a -d $d; out=classes
  case $a in *androidx.test*) out=test-classes;; esac
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt (API 29) knows neither aapt2's <id/> tag nor android:lStar
find aar/x -path '*/res/values*' -name '*.xml' | xargs sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J gen -F resources.ap_
rm gen/com/cytavex/tetriskontrol/R.java
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_custom_package=com.cytavex.tetriskontrol\nandroid_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
