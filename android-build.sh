#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin) in generate-sources, after maven-dependency-plugin copied the
# AARs to target/aar/main and target/aar/test. Puts the AARs' classes on the class paths, links R
# and the resource apk with Debian's aapt, and writes the files Robolectric reads from the test
# class path. Arguments: the org.robolectric:android-all version and the path of its jar.
set -euo pipefail
version=$1
android_all=$2
t=$PWD/target
res=()
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/aar/"$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        # Test scope holds the main AARs too; they are already on the main class path.
        [ "$scope" = test ] && [ -f "$t/aar/main/$name.aar" ] && continue
        dir=$t/aar/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # Debian's aapt rejects <id name="x"/> in values files.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
    done
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.shamanland.handystart
EOF
echo "org.robolectric\:android-all\:$version=$android_all" > "$t/test-classes/robolectric-deps.properties"
