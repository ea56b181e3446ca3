#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied the AARs to target/aar (compile scope) and target/aar-test (test scope).
# Needs: unzip, aapt and android-framework-res (Debian packages).
#  - unzips each AAR and its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes);
#  - aapt: R.java for the app and each library package with an R.txt, and target/resources.apk;
#  - writes target/test-classes/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a non-empty R.txt means the library's code reads fields of its own R class
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
  unzip -qo "${aar%.aar}.jar" -d "$T/test-classes"
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# -S order = priority: the app's res first, then the libraries' (--auto-add-overlay merges them).
# -0 wav: tracks stay uncompressed, so AssetManager.openFd works on them.
aapt package -f -m --auto-add-overlay -0 wav \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
