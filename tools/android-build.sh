#!/usr/bin/env bash
# Android build steps that Maven lacks: puts the AARs' classes on the class path, links the app's
# resources with the AARs' (Debian's aapt) into R.java and a resource apk, writes Robolectric's
# test_config.properties, and makes the settings that point the shop's host at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 stops on <id name=...> in values XML.
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
# The shop's host (and localhost) resolve to this machine, where stubs/server answers with this key.
printf '127.0.0.1 shop.example localhost\n' > "$t/hosts"
[ -f "$t/shop.p12" ] || keytool -genkeypair -alias shop -keyalg RSA -validity 3650 -dname CN=shop.example \
  -ext SAN=dns:shop.example -keystore "$t/shop.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
