#!/bin/bash
# Run by pom.xml (generate-sources): unpacks the AARs that Maven resolved, puts their classes on
# the class path and runs Debian's aapt over the app's and the libraries' resources, which gives
# R (target/generated-sources/aapt) and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
res=()
packages=()

unpack() { # <file with the AAR paths> <classes folder> <collect resources: yes|no>
  [ -f "$1" ] || return 0
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$3" = yes ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
      if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id name=".."/> in values
        find "$dir/res" -path '*/values*' -name '*.xml' \
          -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
      fi
    fi
  done
}

unpack $T/aar-runtime.txt $T/classes yes
unpack $T/aar-test.txt $T/test-classes no

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-sources/aapt -F $T/proveloticino.apk
