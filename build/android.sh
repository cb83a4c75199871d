#!/usr/bin/env bash
# Android's build steps for Maven (pom.xml, phase generate-sources), run from the project's root:
# unpacks the AARs that copy-dependencies put in target/aar, puts their classes on the class path
# (target/classes), links all resources with Debian's aapt into R classes and target/resources.ap_,
# and tells Robolectric where the app is. $1 is Capacitor's src/main.
set -euo pipefail
cap="$1"
t="$PWD/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/lstar/res/values"
res=(-S "$cap/res")
for aar in "$t"/aar/*.aar; do
    d="${aar%.aar}"
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 10 does not know aapt2's <id name="..."/> shorthand
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
done

# Debian's framework-res.apk (API 29) lacks android:lStar, which androidx.core declares: a
# one-attribute package "android" gives it, at its public id.
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$t/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -I "$framework" -I "$t/lstar.apk" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
    2> >(grep -v 'ResourceType W' >&2)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pelvolin.game
EOF
