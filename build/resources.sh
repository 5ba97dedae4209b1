#!/bin/bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied: their classes go onto the
# class path (target/classes, or target/test-classes for the test ones), their res into the link.
# Then Debian's aapt (v1) links src/main/res with them into target/app.apk, the apk Robolectric
# loads, and writes the libraries' R classes. The app's own R.java is the committed one.
set -euo pipefail
link_jar=$1
t=${2:-target}
# Nothing to do while the apk is newer than the resources, the manifest and the pom.
if [[ -f $t/app.apk && -z $(find src/main/res src/main/AndroidManifest.xml pom.xml -newer "$t/app.apk") ]]; then
    exit 0
fi
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
for scope in main test; do
    out=$t/classes
    [[ $scope == test ]] && out=$t/test-classes
    for aar in "$t/aars/$scope"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        [[ -d $d ]] && continue
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [[ -f $jar ]]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [[ $scope == main && -d $d/res ]]; then
            res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# aapt v1 rejects some aapt2-only syntax found in these AARs' res: rewrite it, and inline macros; an @id
# that a layout names before it is created becomes @+id.
perl -0777 -i -pe '
    BEGIN { for $f (@ARGV) { open F, $f; $s = <F>; $m{$1} = $2 while $s =~ /<macro name="([^"]*)">([^<]*)<\/macro>/g } }
    s/\s*<macro name="[^"]*">[^<]*<\/macro>//g;
    s/\@macro\/(\w+)/$m{$1}/g;
    s/<id name="([^"]*)"\s*\/>/<item name="$1" type="id"\/>/g;
    s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
    s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/res/layout};
' $(find "$t/aar" -path '*/res/*' -name '*.xml')

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$link_jar" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/app.apk"
rm -f "$t/generated-sources/r/com/talrevan/RhythmicBox/R.java"
