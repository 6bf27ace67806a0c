#!/bin/bash
# Build step run by Maven (antrun, generate-sources): puts each AAR's classes on the class path,
# links the app's and the androidx AARs' resources with aapt for Robolectric, stages the Kotlin
# sources that are built, and compiles the engine stand-in (stubs/*.c) into a JNI library.
# $1: the JDK root (Maven's java.home).
set -e
JDK="$1"
T=target
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/native
res=(); pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [[ $pkg == androidx.* && -d $d/res ]]; then res+=(-S "$d/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"
# The app's R class is in the sources, with the ids that res/values/public.xml pins.
rm $T/generated-sources/r/com/sollato/apps/bubblewitchsaga2/R.java
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.sollato.apps.bubblewitchsaga2
PROPS
# Kotlin files left out of the build (see README) are not staged.
rm -rf $T/kotlin-src
(cd src/main/java && find . -name '*.kt' ! -name ActivityManagerAnrSource.kt ! -name GppParser.kt \
    ! -name UsSignalMapper.kt ! -name CmpPrivacySnapshot.kt ! -name CmpPrivacyMonitor.kt) |
while read -r f; do mkdir -p "$T/kotlin-src/$(dirname "$f")"; cp "src/main/java/$f" "$T/kotlin-src/$f"; done
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libbubblewitchsaga2.so stubs/*.c
