#!/usr/bin/env bash
# Build step for the Maven build (called by maven-antrun-plugin in generate-sources): stands in for
# the Android Gradle plugin. Unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes on the class paths, makes R for the app and every library with
# Debian's aapt, and makes the stub server's certificate for store.example and shop.example.
# Usage: android-build.sh TARGET_DIR KEYTOOL KEYSTORE
set -euo pipefail
target=$1 keytool=$2 keystore=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

if [ ! -e "$target/aar/.done" ] || [ -n "$(find "$target/aars" -name '*.aar' -newer "$target/aar/.done")" ]; then
  for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt 10 rejects <id name="x"/> and core's <attr name="android:lStar"/>.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
    dest="$target/test-classes"
    [ -e "$target/aars/main/$name.aar" ] && dest="$target/classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
  touch "$target/aar/.done"
fi

packages="" res_dirs=(-S src/main/res)
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_dirs[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

if [ ! -e "$keystore" ]; then
  "$keytool" -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=store.example \
    -ext SAN=dns:store.example,dns:shop.example -validity 3650 -storetype PKCS12 \
    -keystore "$keystore" -storepass stubpass -keypass stubpass
fi
