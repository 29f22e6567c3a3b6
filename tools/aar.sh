#!/usr/bin/env bash
# Build step run by pom.xml. "unpack": unpacks the AARs Maven copied to target/aars/<scope>/, puts their classes
# on the class path (target/classes, target/test-classes) and lists their manifests, resources and R packages.
# "aapt": links src/main/res with the AARs' resources into target/app.ap_ and writes the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
case "$1" in
unpack)
  rm -rf $t/aar
  mkdir -p $t/aar $t/classes $t/test-classes
  for scope in compile test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for f in $t/aars/$scope/*.aar; do
      [ -f "$f" ] || continue
      d=$t/aar/$scope/$(basename "$f" .aar)
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
      done
      rm -rf $out/module-info.class $out/META-INF/versions
      echo -n "$d/AndroidManifest.xml:" >> $t/aar/manifests.txt
      [ -d "$d/res" ] && echo "$d/res" >> $t/aar/res.txt
      if [ -s "$d/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> $t/aar/packages.txt
      fi
    done
  done
  # aapt1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar
  find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  ;;
aapt)
  mkdir -p $t/generated-sources/aapt $t/test-classes/com/android/tools
  res=(); while read -r r; do res+=(-S "$r"); done < $t/aar/res.txt
  # framework-res.apk is API 29: aapt1 does not know the API 31 attribute android:dataExtractionRules
  sed 's/ android:dataExtractionRules="[^"]*"//' $t/AndroidManifest.xml > $t/aar/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay -M $t/aar/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
    --custom-package com.pelvilor.manythingviewer --extra-packages "$(sort -u $t/aar/packages.txt | paste -sd:)" \
    -F $t/app.ap_
  abs=$(pwd)/$t
  printf '%s\n' "android_merged_manifest=$abs/AndroidManifest.xml" "android_merged_assets=$(pwd)/src/main/assets" \
    "android_resource_apk=$abs/app.ap_" "android_custom_package=com.pelvilor.manythingviewer" \
    > $t/test-classes/com/android/tools/test_config.properties
  ;;
esac
