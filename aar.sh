#!/bin/bash
# Run by Maven (antrun) after Ivy has put the Android libraries (.aar and .jar) in target/lib:
# merges their classes into target/classes, links resources with aapt, compiles R, writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"; T=$PWD/target; C=$T/classes; X=$T/aar
rm -rf "$X" "$T/gen"; mkdir -p "$X" "$C" "$T/gen"
add() { # unzip a jar into target/classes, appending META-INF/services files instead of overwriting them
  unzip -qo "$1" -d "$C" -x 'META-INF/services/*' 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? = 11 ]
  for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do mkdir -p "$C/${s%/*}"; unzip -p "$1" "$s" >> "$C/$s"; done
}
rm -rf "$C/META-INF/services"; S=(); P=()
for a in "$T"/lib/*.aar; do
  d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && add "$d/classes.jar"
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
find "$X" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +  # aapt v1 knows no <id> tag, framework-res (API 29) no lStar
for j in "$T"/lib/*.jar; do add "$j"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/gen" -F "$T/resources.apk"
javac -nowarn -d "$C" $(find "$T/gen" -name '*.java')
mkdir -p "$C/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fr.pelneren.sangliergamebyblocmoteur\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.apk" > "$C/com/android/tools/test_config.properties"
