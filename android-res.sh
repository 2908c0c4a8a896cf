#!/bin/sh
# Android build step that Maven lacks: unpacks the AARs that copy-dependencies put in target/aar
# (their classes into target/classes), merges Capacitor's assets with the app's, and has aapt
# build the resource table (target/resources.ap_) and the R classes of Capacitor and of each
# library with resources.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S $cap/res" pkgs=""
rm -rf aars assets && mkdir -p aars classes assets generated-sources/r
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
    # aapt takes an id only when written as an item
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
cp -r "$cap/assets/." ../src/main/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A assets -F resources.ap_ \
  -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
