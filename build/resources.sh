#!/bin/sh
# Unpacks the AARs (classes onto the class path, resources aside) and runs Debian's aapt to make R
# for the app and every library package.
set -e
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r
pkgs=""; resargs=""
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-res/$n
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../aar-res/$n/classes.jar" && rm -rf META-INF)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g; s/<id name="\([^"]*\)"><\/id>/<item type="id" name="\1"\/>/g' {} +
    resargs="$resargs -S $d/res"
    pkgs="$pkgs:$p"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $resargs \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
