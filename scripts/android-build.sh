#!/usr/bin/env bash
# Does the Android Gradle plugin's part for Maven: unpacks the AARs listed in target/aars.txt
# (their classes.jar and libs/*.jar into target/classes), then links src/main/res with the
# AARs' resources by Debian's aapt into target/resources.ap_ and the libraries' R classes.
# The app's own R.java stays the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
unpacked=target/aar
generated=target/generated-sources/r
rm -rf "$unpacked" "$generated"
mkdir -p "$unpacked" "$generated" target/classes

resources=()
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  dir="$unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read aapt2's shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$generated" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.ap_
rm "$generated/com/wellelor/app/R.java"
