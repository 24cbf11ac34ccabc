#!/usr/bin/env bash
# Compiles src/main/res with the AARs' resources (Debian's aapt 1), writes the libraries' R classes,
# and unzips the AARs' classes into target/classes so that they are on the compile and test class paths.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aars.
set -euo pipefail
t=target; app=com.syvonor.locksmith
rm -rf $t/aar $t/lib-res $t/generated-sources/r
mkdir -p $t/aar $t/lib-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=(); P=()
for f in $t/aars/*.aar; do unzip -qo "$f" -d "$t/aar/$(basename "$f" .aar)"; done
for d in $t/aar/*/; do
  n=$(basename "$d")
  # Keep META-INF/*.kotlin_module: without it Kotlin sees no top-level functions (lifecycleScope...).
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  cp -r "$d/res" $t/lib-res/$n; S+=(-S $t/lib-res/$n)
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Newer aapt syntax that Debian's aapt 1 does not take: bare <id> tags, forward @id references, formats on android: attrs.
find $t/lib-res -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $t/lib-res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
# The app's own R is the checked-in src/main/java/.../R.java; res/values/public.xml pins each resource to its id there.
# Any name in both with another value means public.xml drifted from R.java: stop the build.
gen=$t/generated-sources/r/${app//.//}/R.java
drift=$(awk '/class [a-z]+ /{c=$5} /public static (final )?int [A-Za-z_0-9]+ ?= ?0x/{gsub(/[;=]/," "); for(i=1;i<=NF;i++) if($i ~ /^0x/) print c"."$(i-1), tolower($i)}' src/main/java/${app//.//}/R.java "$gen" | sort | awk '$1==p && $2!=v {print $1} {p=$1; v=$2}')
[ -z "$drift" ] || { echo "R.java drift: $drift" >&2; exit 1; }
rm "$gen"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$t/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$app
P
