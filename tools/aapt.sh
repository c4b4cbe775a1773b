#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files (classes onto the class path), then builds the
# resource package (target/resources.ap_) and the libraries' R classes with Debian's aapt.
# Called by the pom; $1 is the framework package given to aapt's -I.
set -e
res=()
packages=()
for file in target/aar-files/*.aar; do
  aar=target/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    python3 -m zipfile -e "$file" "$aar"
    # androidx.test's AARs come with Robolectric and serve the tests alone
    case "$aar" in */monitor-*|*/espresso-*) classes=target/test-classes ;; *) classes=target/classes ;; esac
    [ -f "$aar/classes.jar" ] && python3 -m zipfile -e "$aar/classes.jar" "$classes"
  fi
  case "$aar" in */monitor-*|*/espresso-*) continue ;; esac
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$1" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
# The app's own R.java is checked in with its ids (pinned in res/values/public.xml).
rm -f target/generated-sources/r/de/zenlaro/androidstreamplayer/R.java
