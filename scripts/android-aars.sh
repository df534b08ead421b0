#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, from the project dir.
# Needs: Debian packages aapt (gives aapt2) and android-framework-res; a JDK (jar tool).
#  1. puts the classes of every AAR (copied to target/aars/{main,test} by maven-dependency-plugin) on the class path
#     by extracting them into target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. runs aapt2 over src/main/res + every AAR's res -> R.java for the app and each library package,
#     and target/resources.ap_ (binary resources) for Robolectric; ids listed in src/main/res-ids.txt keep their values;
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
PKG="$1"
T="${2:-$PWD/target}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # jar destdir
  mkdir -p "$2"; (cd "$2" && jar xf "$1" && rm -rf META-INF/MANIFEST.MF)
}

flat="$T/aapt2"; rm -rf "$flat"; mkdir -p "$flat"
libs=(); pkgs=(); ntest=0
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T"/aars/"$scope"/*.aar; do
    [ -f "$aar" ] || continue
    [ "$scope" = test ] && [ -f "$T/aars/main/${aar##*/}" ] && continue   # test = test-only AARs
    d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
    [ "$scope" = test ] && ntest=$((ntest+1))
    if [ "$scope" = main ]; then
      n=${d##*/}
      [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$flat/$n.zip" && libs+=(-R "$flat/$n.zip")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
    fi
  done
done

aapt2 compile --dir src/main/res -o "$flat/app.zip"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
pkgs+=(com.bradazo)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# The app's res is linked again last as an overlay, so it wins over a library's resource of the same name
# (Dexter's app_name) as the Android Gradle plugin's merge lets it.
ids=(); [ -f src/main/res-ids.txt ] && ids=(--stable-ids src/main/res-ids.txt)
aapt2 link --auto-add-overlay "${ids[@]}" \
  --manifest src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  --java "$T/generated-sources/r" \
  -o "$T/resources.ap_" \
  "${libs[@]}" "$flat/app.zip" -R "$flat/app.zip"

cfg="$T/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
EOF
echo "android-aars.sh: $(ls "$T"/aars/main/*.aar | wc -l) main AARs, $ntest test-only AARs, R for $PKG + ${#pkgs[@]} library packages"
