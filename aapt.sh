#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/aar.
set -euo pipefail
cd "$(dirname "$0")"
S=() P=()
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes   # AAR classes -> class path
  if [ -d "$d/res" ]; then   # aapt v1 lacks aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +; S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
