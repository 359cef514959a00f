#!/bin/bash
# Run by exec-maven-plugin: unpacks the AARs that maven-dependency-plugin copied, then runs aapt.
set -euo pipefail
gen=${1:-target/generated-sources/r}
mkdir -p "$gen" target/aar target/classes target/test-classes
res=() pkgs=() assets=()
for aar in target/dependency/*/*.aar; do
  name=$(basename "$aar" .aar) dir=target/aar/$name out=target/test-classes
  if [[ $aar == */compile/* ]]; then out=target/classes; fi
  if [ ! -e "$out/.$name" ] || [ ! -d "$dir" ]; then
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    touch "$out/.$name"
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
done
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/sholawat.ap_
