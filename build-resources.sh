#!/usr/bin/env bash
# Run by Maven in process-sources: unpacks the AARs that it copied to target/dependency (their classes into
# target/classes), links the app's resources with theirs through Debian's aapt2 into target/app.ap_, and
# compiles the R class of the app and of each library package.
set -euo pipefail
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=() pkgs=()
for a in $t/dependency/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d.zip"; res+=(-R "$d.zip"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/app.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java $t/r --auto-add-overlay "${res[@]}" -R $t/app.zip --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
