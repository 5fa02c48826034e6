#!/bin/bash
# Run by Maven in target/: unpacks each AAR that the build copied into aars/, puts its classes into
# classes/, then has aapt make R (for the app and every library package) and resources.ap_ from
# the app's res and each AAR's res, the app's first so that it wins.
set -e
mkdir -p classes generated-sources/r
res=()
packages=()
for aar in aars/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1))
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
