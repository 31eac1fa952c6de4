#!/usr/bin/env bash
# The resource step of the build (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class paths, mends their resources for Debian's aapt v1, and
# links the app's and the libraries' resources into R classes and an .ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/generated-res/values

# The AARs (tools/aars.txt, the whole closure, flat): their POMs name AAR dependencies as jars, so each is
# asked for alone, without its dependencies, through a generated POM.
if [ ! -d $T/aars/main ]; then
  mkdir -p $T/aars
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    sed -E 's#([^:]+):([^:]+):(.*)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' tools/aars.txt
    echo '</dependencies></project>'; } > $T/aars/pom.xml
  mvn -B -q -f $T/aars/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory=main
fi

unpack() { # $1 = aar file, $2 = classes folder
  local d=$T/aar/$(basename "$1" .aar)
  [ -d "$d" ] && return 0
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$2" || true; }
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ -d "$d/res" ]; then
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g'
  fi
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do unpack "$a" $T/test-classes; done

# material's @macro/name references take the macro's value
grep -ohE '<macro name="[^"]+">[^<]*</macro>' $T/aar/*/res/values/values.xml \
  | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#' > $T/macros.sed || true
if [ -s $T/macros.sed ]; then
  grep -rl '@macro/' $T/aar/*/res | xargs -r sed -i -f $T/macros.sed
  sed -i '/<macro /d' $T/aar/*/res/values/values.xml
fi

# every @+id in any layout or menu is declared once, so a reference before its definition links
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aar/*/res src/main/res 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > $T/generated-res/values/ids.xml

args=(-S src/main/res -S $T/generated-res)
pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
rm -rf $T/generated-sources/r/*
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${args[@]}" -A src/main/assets \
  -m -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/app.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=kasal.photo.news
EOF
