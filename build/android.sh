#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# 1. unpacks each AAR that Maven copied to target/aars and puts its classes on the class path (target/classes);
# 2. runs Debian's aapt over the app's resources and the AARs' res/ to make R.java for the app,
#    for com.alsavio.bcrop and for each library package, and the resource package Robolectric loads;
# 3. writes the test config that tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$T"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar="$T/aar/$name"
  stamp="$T/aar-stamps/$name"
  if [ ! -e "$stamp" ] || [ "$file" -nt "$stamp" ]; then
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    mkdir -p "$T/aar-stamps" && touch "$stamp"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # androidx repeats the support library's resources with clashing attr formats: its code
    # reads the same names, so it gets an R of its own package without its res/.
    case "$name" in androidx.*) ;; *) res_args+=(-S "$aar/res") ;; esac
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  fi
done
packages+=(com.alsavio.bcrop)
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$extra" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The app's own Manifest.java holds its permission names; aapt's copy would define the class twice.
rm -f "$T/generated-sources/r/com/calmedor/android/app/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calmedor.android.app
PROPS
