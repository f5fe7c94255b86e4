#!/usr/bin/env bash
# Jetifies the support-library AARs, unpacks every AAR, compiles resources with aapt and generates
# the R classes (com.valbelio.app.R, unnamed.R, one R per AAR package and unnamed.AppResources, all
# with the same ids).
set -e
T=${T:-target}
mkdir -p $T/classes $T/generated-sources/r
T=$(realpath "$T")
java -cp "$JETIFIER_CLASSPATH" scripts/Jetify.java $T/aar/core-0.9.6.0.aar $T/aar/appintro-4.1.0.aar \
  $T/aar/library-1.4.2.aar
S=""; P="unnamed"
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$P"
R=$T/generated-sources/r/unnamed
sed 's/class R /class AppResources /' $R/R.java > $R/AppResources.java
