#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes, where javac and surefire see them), then compiles src/main/res with Debian's
# aapt into R classes, BuildConfig and a resource package, and points Robolectric at them.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
out=target/generated-sources/aapt
rm -rf target/aar "$out"
mkdir -p target/aar target/classes target/test-classes/com/android/tools "$out/haibison/chargepluswifi"
res="-S src/main/res"
packages="about:app.fragments"
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res -J "$out" \
    -F target/resources.ap_ --custom-package haibison.chargepluswifi --extra-packages "$packages"
app_id=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
cat > "$out/haibison/chargepluswifi/BuildConfig.java" <<JAVA
package haibison.chargepluswifi;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$app_id";
}
JAVA
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=haibison.chargepluswifi
PROPS
