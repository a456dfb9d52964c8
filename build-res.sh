#!/usr/bin/env bash
# Run by the pom in target/: unpacks the AARs' classes (androidx.test's onto the test class path only),
# links the resources with Debian's aapt into R and a resources apk, and tells Robolectric where the
# manifest and that apk are. androidx res clash with support 28's, so only their R is written.
set -e; shopt -s nullglob
rm -rf aar r; mkdir -p aar classes test-classes/com/android/tools r
for a in aars/*.aar test-aars/*.aar; do unzip -qo "$a" -d "aar/$(basename "$a" .aar)"; done
for j in aar/*/classes.jar aar/*/libs/*.jar; do
  case $j in aar/androidx.test.*) out=test-classes;; *) out=classes;; esac
  unzip -qo "$j" -d $out
done
res=; for d in aar/*/res; do case $d in aar/androidx.*) ;; *) res="$res -S $d";; esac; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:androidx.core:com.google.android.gms.base:com.google.android.gms.common
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$(realpath resources.apk)" > test-classes/com/android/tools/test_config.properties
