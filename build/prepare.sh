#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars:
# unpacks them and hands their classes on, links all resources with Debian's aapt, builds the
# libwebp JNI library, and tells Robolectric where the resources are.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/lstar/res/values"

# AAR classes (and jars inside them) onto the class path.
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  # aapt v1 knows ids and fractions as <item type=…>, not aapt2's <id> and <dimen>, needs @+id for an id
  # that a layout names before it is declared, gives no format to android: attrs, and takes
  # each attr once per declare-styleable. Folders for API 30 on name what framework-res (29) lacks.
  [ -d "$d/res/values" ] || continue
  rm -rf "$d"/res/*-v3[0-9]*
  sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g
    s#<attr format="[^"]*" name="android:#<attr name="android:#
    s#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen">\2</item>#' "$d"/res/values*/*.xml
  sed -i 's#"@id/#"@+id/#g' "$d"/res/layout*/*.xml 2>/dev/null || true
  perl -i -ne '%s = () if /<declare-styleable/; next if /<attr [^>]*name="([^"]+)"[^>]*\/>/ && $s{$1}++; print' \
    "$d"/res/values/values.xml
done
for jar in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
done

# framework-res.apk is API 29; androidx.core declares android:lStar (API 31).
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/lstar.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

# One link of the app's resources over every library's; R for each library package.
args=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FW" -I "$T/lstar.apk" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> >(grep -v "ResourceType W" >&2)
# The app's own R.java is committed under src/main/java, with the same ids (res/values/public.xml).
rm -f "$T/generated-sources/r/net/raltevan/stickit/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.raltevan.stickit
EOF

# WebpNative's library, a class path resource that WebpNative loads itself.
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" src/main/cpp/webp_jni.c \
  -lwebp -lwebpmux -lwebpdemux -o "$T/classes/libstickitwebp.so"
