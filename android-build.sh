#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): Maven puts no AAR on a class path, so this unpacks
# each AAR's classes.jar into target/classes (the test-only ones into target/test-classes), then makes
# one R for the app and every AAR with Debian's aapt, and the resource apk that Robolectric reads.
set -euo pipefail
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/aar $t/classes $t/test-classes $t/r
for aar in $(tr ':' ' ' < $t/aar-test.txt); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/test-classes
    if grep -qF "$aar" $t/aar-main.txt; then
        out=$t/classes
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
