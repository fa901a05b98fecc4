#!/usr/bin/env bash
# Unpacks AAR classes onto the class path and links all resources with Debian's aapt into R.java and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes $T/generated-sources/r $T/res-fixed
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res"; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
S=(); PK=()
for a in $T/aar-files/*.aar; do n=$(basename "$a" .aar); [ -d "$T/aar/$n" ] || { mkdir -p "$T/aar/$n"; unzip -qo "$a" -d "$T/aar/$n"; }; done
for d in $T/aar/*/; do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'META-INF/services/*' || [ $? -eq 11 ])
  if [ -d "$d/res" ]; then
    rm -rf "$T/res-fixed/$n"; cp -r "$d/res" "$T/res-fixed/$n"
    find "$T/res-fixed/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$T/res-fixed/$n")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); PK+=("$p")
  fi
done
# android:lStar (API 31) is missing from Debian's framework-res; a one-attribute framework extension supplies its id.
mkdir -p $T/fx/res/values
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $T/fx/AndroidManifest.xml
printf '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n' > $T/fx/res/values/attrs.xml
aapt package -f -x -M $T/fx/AndroidManifest.xml -S $T/fx/res -F $T/fx/fx.apk
extra=$(IFS=:; echo "${PK[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $T/fx/fx.apk \
  -S src/main/res "${S[@]}" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v '^ResourceType W' || true
test -f $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=im.twogo.godroid
EOT
