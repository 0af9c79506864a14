#!/usr/bin/env bash
# What Maven does not do by itself, run by the pom in generate-sources:
# the AARs' classes go into target/classes, their res/ and the app's into target/app.apk (aapt),
# Robolectric's test_config.properties points at that apk, and gcc builds the native stand-ins.
# Arguments: Debian's framework-res.apk, the JDK home.
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
jdk=$2
target=$PWD/target

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" \
         "$target/test-classes/com/android/tools" "$target/res-build/values"

res_dirs=(-S src/main/res -S "$target/res-build")
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

# The APK's build time in milliseconds, read by Updater.getApkBuildTime.
cat > "$target/res-build/values/build_time.xml" <<EOF
<resources>
    <string name="UPDATER_APK_BUILD_TIME">$(date +%s%3N)</string>
</resources>
EOF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework_res" \
    -F "$target/app.apk" -J "$target/generated-sources/r"
# The app's R is the committed one.
rm -f "$target/generated-sources/r/com/solvaza/athomeapp/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.solvaza.athomeapp
EOF

for lib in updater-plugin-lib WCDpluginLib; do
    gcc -shared -fPIC -O2 -Wall -I "$jdk/include" -I "$jdk/include/linux" \
        -o "$target/native/lib$lib.so" "stubs/$lib.c"
done
