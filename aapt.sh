set -e
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r; T=$(cd $T && pwd)
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aarx/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
