#!/bin/sh
# Called by Maven (antrun) with the jarjar jar and every AAR: unpacks the AARs' classes into
# target/classes, relocates draglistview's support-library references to AndroidX, and runs
# Debian's aapt for R (app and libraries) and target/res.apk, the resources Robolectric loads.
set -e
JARJAR=$1; shift
T=target
rm -rf $T/aar $T/lstar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/lstar/res/values
for a in "$@"; do unzip -q -o "$a" -d $T/aar/$(basename "$a" .aar); done

printf 'rule android.support.v7.widget.** androidx.recyclerview.widget.@1\nrule android.support.v4.view.** androidx.core.view.@1\n' > $T/jarjar-rules.txt
for d in $T/aar/draglistview-*; do
    java -jar "$JARJAR" process $T/jarjar-rules.txt $d/classes.jar $d/classes-androidx.jar
    mv $d/classes-androidx.jar $d/classes.jar
done
for j in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'
done

# aapt1 rejects <id name=".."/>; androidx.core uses android:lStar (API 31), absent from API 29.
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

rm -f $T/res.apk; RES=""; PKGS=""
for d in $T/aar/*; do
    [ -d $d/res ] && RES="$RES -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    [ -d $d/res ] && [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk --extra-packages "${PKGS#:}" \
    -J $T/generated-sources/r -F $T/res.apk 2>&1 | grep -v 'entry index' || true
test -f $T/res.apk
