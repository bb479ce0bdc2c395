#!/usr/bin/env bash
# Build step (Maven's generate-sources): compiles the app's and the unpacked AARs' resources with
# Debian's aapt into target/resources.apk, writes every library's R class, puts each AAR's classes
# on the class path (target/classes) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/aapt
rm -rf "$GEN" && mkdir -p "$GEN" "$T/aars" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for f in "$T"/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/libs" ] && for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] || continue
  # Three fixes that Debian's aapt (Android 10) needs on the libraries' resources
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F "$T/resources.apk"
# The app's own R.java lives in the sources with the same ids (res/values/public.xml)
rm -f "$GEN/com/galtelor/app/R.java"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: put android:lStar back
for r in $(grep -rl 'int\[\] ColorStateListItem = ' "$GEN"); do
  perl -0pi -e 's/(int\[\] ColorStateListItem = \{)([^}]*?)(\s*\};)/my ($h,$b,$t)=($1,$2,$3); my $n=()=$b=~m{0x}g; "$h$b, 0x01010647$t\n    public static final int ColorStateListItem_android_lStar = $n;"/se' "$r"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.galtelor.app
EOF
