#!/usr/bin/env bash
# Run by Maven (generate-sources): bash aapt.sh <app AARs> <test-only AARs>, each a ':' list from dependency:build-classpath.
# Unpacks the AARs, puts their classes on the class path (target/classes, target/test-classes), runs aapt (v1)
# to make R.java for the app and every library package plus target/app.ap_, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
T=target
# Up to date if nothing that feeds this script changed since its last successful run (stamp below);
# the backend stand-in in stubs/backend is test code and feeds nothing here.
if [ -f $T/aar/.stamp ] && [ -z "$(find pom.xml aapt.sh stubs src/main/AndroidManifest.xml src/main/res $(ls -d src/main/assets 2>/dev/null) -newer $T/aar/.stamp ! -path 'stubs/backend*' | head -1)" ]; then exit 0; fi
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
i=0; res=(); pkgs=(); seen=" "
for scope in main test; do
  if [ $scope = main ]; then list=${1:-}; out=classes; else list=${2:-}; out=test-classes; fi
  IFS=: read -ra aars <<< "$list"
  for aar in "${aars[@]}"; do
    d=$T/aar/$((i++))-$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/$out; fi; done
    if [ $scope = test ]; then continue; fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg "$d/AndroidManifest.xml")"); fi
    if [ -d "$d/res" ]; then
      # support 28 and androidx 1.0 ship byte-identical res trees (support-compat = core, coordinatorlayout);
      # aapt1 rejects a second definition of an enum/flag attr, so add each distinct res tree once
      h=$(cd "$d" && find res -type f | sort | xargs -r sha1sum | sha1sum | cut -c1-40)
      if [[ "$seen" != *" $h "* ]]; then seen+="$h "; res+=(-S "$d/res"); fi
    fi
  done
done
# a library class that stubs/ stands in for is removed, so that the stand-in is the one on the class path
for f in $(cd stubs && find . -path ./backend -prune -o -name '*.java' -print | sed 's#^\./##; s#\.java$##'); do rm -f $T/classes/$f.class $T/classes/$f\$*.class; done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/app.ap_
# aapt writes a Manifest.java for the declared permission; the project keeps its own com.obvalin.Manifest
rm -f $T/generated-sources/r/com/obvalin/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" "$(pkg src/main/AndroidManifest.xml)" \
  > $T/test-classes/com/android/tools/test_config.properties
touch $T/aar/.stamp
