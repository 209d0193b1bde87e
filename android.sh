#!/bin/bash
# The Android part of the Maven build, with Debian's aapt v1, on what maven-dependency-plugin copied
set -euo pipefail
shopt -s nullglob
T=target X=target/aar G=target/generated-sources/r P=app.brinovex
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X $G $T/classes; mkdir -p $X/public/values $G

# AAR classes -> target/classes; resources above the API-29 framework dropped
for a in $T/dependency/*.aar; do unzip -qo $a -d $X/$(basename $a .aar); done
for j in $X/*/classes.jar $X/*/libs/*.jar; do unzip -qo $j -d $T/classes; done
rm -rf $X/*/res/*-v3?

# AAPT2-only syntax in the AARs' resources, rewritten for aapt v1
perl -0 -i -pe 'BEGIN { for (glob "'$X'/*/res/values/*.xml") { open F, $_; $_ = <F>; $m{$1} = $2 while /<macro name="(\w+)">(.*?)</g } }
  s/\@macro\/(\w+)/$m{$1}/g; s/\s*<macro .*?<\/macro>//g;
  s/<id name=/<item type="id" name=/g;
  s/<dimen (name="\w+")>(\d+%)<\/dimen>/<item $1 type="dimen">$2<\/item>/g;
  s/<attr format="\w+" name="android:/<attr name="android:/g;
  s/"android:lStar"/"android_lStar" format="float"/g;
  s/"\@id\//"\@+id\//g' $X/*/res/*/*.xml

# public.xml pinning the ids of the committed R.java
perl -ne 'BEGIN { print "<resources>\n" } END { print "</resources>\n" }
  $t = $1 if /class (\w+)/; ($n, $id) = /int (\w+) = (\d+);/ or next; $n =~ y/_/./ if $t eq "style";
  print qq(<item type="id" name="$n"/>\n) if $t eq "id"; print qq(<public type="$t" name="$n" id="$id"/>\n)' \
  src/main/java/${P//.//}/R.java > $X/public/values/public.xml

# the manifest for aapt and Robolectric: package and targetSdk added, attributes newer than API 29 dropped
perl -0pe 'BEGIN { $fw = `aapt dump resources '$FW'` }
  s/(\s+android:(\w+)="[^"]*")/index($fw, " android:attr\/$2:") < 0 ? "" : $1/ge;
  s/<manifest\b/<manifest package="'$P'"/;
  s/<application\b/<uses-sdk android:targetSdkVersion="35" \/>\n    $&/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml

aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -I $FW -S src/main/res -S $X/public \
  $(printf ' -S %s' $X/*/res) \
  --custom-package $P.aapt -J $G -F $T/resources.ap_

# the AARs' R classes: subclasses of the full table, $P.aapt.R
R=$G/${P//.//}/aapt/R.java
sed -i 's/static final class/static class/' $R
body=$(sed -n "s/.*static class \(\w*\).*/  public static class \1 extends $P.aapt.R.\1 {}/p" $R)
for m in $X/*/AndroidManifest.xml; do
  p=$(grep -om1 'package="[^"]*' $m | cut -c10-); mkdir -p $G/${p//.//}
  printf 'package %s;\n\npublic final class R {\n%s\n}\n' $p "$body" > $G/${p//.//}/R.java
done

# OpenCV for the JVM: the Linux build of the same version, named as OpenCVLoader.initLocal() wants it
unzip -jqo "$T/dependency/opencv-*.jar" '*/libopencv_*' -d $T/native
unzip -jqo "$T/dependency/openblas-*.jar" '*.so.?' -x '*/libgcc_s*' -d $T/native
mv $T/native/libopencv_java{,4}.so
rm -r $T/dependency
