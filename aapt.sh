# sh aapt.sh <aar>...: the build unpacks each AAR's classes and links the app's resources with theirs.
set -e
out=target; rm -rf $out/aar $out/gen; mkdir -p $out/aar $out/gen $out/classes
res=""; pkgs=""
for aar in "$@"; do
  d=$out/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/classes
  if [ -d "$d/res" ]; then
    # Debian's aapt is older than these AARs: no <id> tag, no android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F $out/app.apk
# Compiled AARs read ColorStateListItem_android_lStar: give it ColorStateListItem_lStar's index
find $out/gen -name R.java -exec sed -i 's/\( int ColorStateListItem_lStar=\)\([0-9]*\);/&\n public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -d $out/classes $(find $out/gen -name R.java)
mkdir -p $out/classes/com/android/tools
echo "android_resource_apk=$PWD/$out/app.apk" > $out/classes/com/android/tools/test_config.properties
