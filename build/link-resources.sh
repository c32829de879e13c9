#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied (classes onto the class paths, res/ for
# aapt) and links the app's resources with Debian's aapt: R.java for the app and the AARs, and
# the resource apk that Robolectric loads.
set -euo pipefail
target=$1 rdir=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$rdir"
res=() packages=()
for aar in "$target"/aars/main/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  unzip -qo -p "$aar" classes.jar > "$target/test-aar.jar"
  unzip -qo "$target/test-aar.jar" -d "$target/test-aar-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" -J "$rdir" -F "$target/app.apk"
