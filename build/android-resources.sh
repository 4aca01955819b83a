# Puts the classes of the AARs that Maven copied to target/aars on the class path and makes R
# (for the app and every library) and the resource package that Robolectric loads, with Debian's aapt.
cd "$(dirname "$0")/.."
t=target
# Nothing to do when the package is newer than the resources, the manifest and the AARs.
if [ -f $t/app.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $t/aars -newer $t/app.ap_ | head -n 1)" ]; then
  exit 0
fi
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=""
pkgs=""
for scope in compile runtime provided test; do
  [ -d $t/aars/$scope ] || continue
  for aar in $t/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar-x/$name
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt with the API 29 framework rejects two forms used by the libraries.
      find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' {} +
      res="$res -S $d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_
