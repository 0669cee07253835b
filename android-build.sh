#!/usr/bin/env bash
# Called by Maven before compiling: fetches Capacitor's Android runtime from npm, puts the AARs'
# classes on the class path and links the resources with aapt into target/app.apk and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
res=(-S src/main/res -S $cap/res)
packages=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  case $aar in
    */androidx.test*) unzip -qo $dir/classes.jar -d target/test-classes; continue ;;
  esac
  unzip -qo $dir/classes.jar -d target/classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  if [ -d $dir/res ]; then
    sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' $dir/res/values/values.xml
    res+=(-S $dir/res)
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages ${packages#:} -F target/app.apk
