#!/usr/bin/env bash
# Android build step for plain Maven (run by exec-maven-plugin in generate-sources).
#   android-res.sh BASEDIR BUILDDIR MAIN_AARS ALL_AARS ANDROID_ALL_JAR
# MAIN_AARS / ALL_AARS: ':'-separated .aar paths (dependency:build-classpath, scope runtime / test).
# Does what the Android Gradle plugin would do for this app:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only AARs)
#  2. aapt2 compile of each AAR's res/ (aapt2 <macro> expanded first: Debian's aapt2 predates it) and of src/main/res
#  3. aapt2 link against framework-res.apk (API 29) plus a stub "android" package holding the public
#     framework resources added in API 30..35, with their real ids taken from android-all's android.R
#  4. R.java for the app (aapt2 --java) and for every library package: the symbols listed in the
#     AAR's R.txt with the ids of this one link (as the Android Gradle plugin does)
#  5. the app's view binding classes from its layouts (tools/ViewBindingGen.java)
set -euo pipefail
export LC_ALL=C
B=$1; T=$2; MAIN_AARS=$3; ALL_AARS=$4; ANDROID_ALL=$5
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
A=$T/android
rm -rf "$A" "$T/generated-sources/r-app" "$T/generated-sources/r-libs"
rm -rf "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"   # re-merged below
mkdir -p "$A/aar" "$A/flat" "$A/stub/res/values" "$T/classes" "$T/test-classes"

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# -- 1. unpack AARs; classes go straight into the output dirs Maven already puts on the class paths
unpack() { # aar-path dest-classes-dir index
  local d; d=$A/aar/$(printf %03d "$3")-$(basename "$1" .aar)
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    rm -rf "$A/x"; unzip -qo "$jar" -d "$A/x"
    # keep Kotlin module maps (top-level functions) and service files without clobbering other AARs'
    if [ -d "$A/x/META-INF" ]; then
      mkdir -p "$2/META-INF/services"
      for f in "$A"/x/META-INF/*.kotlin_module; do [ -f "$f" ] && cp "$f" "$2/META-INF/$(basename "$d").$(basename "$f")"; done
      for f in "$A"/x/META-INF/services/*; do [ -f "$f" ] && cat "$f" >> "$2/META-INF/services/$(basename "$f")"; done
      rm -rf "$A/x/META-INF"
    fi
    cp -a "$A/x/." "$2/"
  done
  echo "$d"
}
declare -A IS_MAIN=()
LIBS=()
i=0
IFS=: read -ra M <<< "$MAIN_AARS"
for aar in "${M[@]}"; do [ -n "$aar" ] || continue; i=$((i+1)); IS_MAIN[$aar]=1; LIBS+=("$(unpack "$aar" "$T/classes" $i)"); done
IFS=: read -ra ALL <<< "$ALL_AARS"
for aar in "${ALL[@]}"; do [ -n "$aar" ] && [ -z "${IS_MAIN[$aar]:-}" ] || continue; i=$((i+1)); unpack "$aar" "$T/test-classes" $i >/dev/null; done

# -- 2. compile resources. aapt2 <macro> (AGP 7+) is a compile-time alias: inline it.
export MACROS=$A/macros.tsv
: > "$MACROS"
for d in "${LIBS[@]}"; do
  [ -d "$d/res" ] || continue
  { grep -rlZ '<macro ' "$d/res" || true; } | xargs -0r perl -0777 -ne 'while(/<macro name="([^"]+)">([^<]*)<\/macro>/g){print "$1\t$2\n"}' >> "$MACROS"
done
if [ -s "$MACROS" ]; then
  for d in "${LIBS[@]}"; do
    [ -d "$d/res" ] || continue
    { grep -rlZ -e '<macro ' -e '@macro/' "$d/res" || true; } | xargs -0r perl -i -0777 -pe '
      BEGIN { local $/ = "\n"; open my $f, "<", $ENV{MACROS} or die; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
      s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
      s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : die "unknown macro $1\n"/ge'
  done
fi
OVERLAYS=()
for ((k=${#LIBS[@]}-1; k>=0; k--)); do  # reverse Maven order: dependencies first, so dependents override them
  d=${LIBS[$k]}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$A/flat/$(basename "$d").zip"
    OVERLAYS+=(-R "$A/flat/$(basename "$d").zip")
  fi
done
"$AAPT2" compile --dir "$B/src/main/res" -o "$A/flat/app.zip"

# -- 3. stub for framework resources newer than framework-res.apk (API 29): real ids from android-all
"$AAPT2" dump resources "$FW" | sed -n 's/^ *resource 0x[0-9a-f]* \([a-z]*\/[^ ]*\).*/\1/p' | sort -u > "$A/stub/fw.txt"
CLASSES=$(unzip -Z1 "$ANDROID_ALL" | sed -n 's#^\(android/R\$[a-z]*\)\.class$#\1#p' | grep -v 'R\$styleable' | tr / .)
javap -constants -cp "$ANDROID_ALL" $CLASSES | awk '
  /class android\.R\$/ { match($0, /android\.R\$[a-z]+/); t = substr($0, RSTART + 10, RLENGTH - 10) }
  / static final int .* = / { n = $5; v = $7; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n); printf "%s/%s 0x%08x\n", t, n, v }' \
  | sort -k1,1 | join -v1 - "$A/stub/fw.txt" > "$A/stub/missing.txt"
awk 'BEGIN { print "<resources>" }
  { split($1, a, "/"); t = a[1]; n = a[2]
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, $2
    if (t == "attr") printf "  <attr name=\"%s\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n", n
    else if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
    else if (t == "string") printf "  <string name=\"%s\">\"\"</string>\n", n
    else if (t == "array") printf "  <array name=\"%s\"/>\n", n
    else if (t == "style") printf "  <style name=\"%s\"/>\n", n
    else if (t == "bool") printf "  <bool name=\"%s\">false</bool>\n", n
    else if (t == "dimen") printf "  <dimen name=\"%s\">0dp</dimen>\n", n
    else if (t == "integer") printf "  <integer name=\"%s\">0</integer>\n", n
    else printf "  <item type=\"%s\" name=\"%s\">#00000000</item>\n", t, n }
  END { print "</resources>" }' "$A/stub/missing.txt" > "$A/stub/res/values/stub.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/stub/AndroidManifest.xml"
"$AAPT2" compile --dir "$A/stub/res" -o "$A/stub/stub.zip"
"$AAPT2" link --manifest "$A/stub/AndroidManifest.xml" -o "$A/stub/android-stub.apk" "$A/stub/stub.zip"

# -- 4. link app + libraries
APP_PKG=$(manifest_pkg "$B/src/main/AndroidManifest.xml")
cp "$B/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"   # no manifest merger: the app manifest declares what it uses
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
"$AAPT2" link -I "$FW" -I "$A/stub/android-stub.apk" --manifest "$A/AndroidManifest.xml" \
  --auto-add-overlay "${OVERLAYS[@]}" -R "$A/flat/app.zip" "${ASSETS[@]}" \
  --java "$T/generated-sources/r-app" --output-text-symbols "$A/R.txt" -o "$A/resources.ap_"
# library R classes: the symbols each AAR's R.txt lists, with the ids just linked
for d in "${LIBS[@]}"; do
  p=$(manifest_pkg "$d/AndroidManifest.xml")
  [ -f "$d/R.txt" ] && [ -n "$p" ] && [ "$p" != "$APP_PKG" ] || continue
  mkdir -p "$T/generated-sources/r-libs/${p//.//}"
  awk -v pkg="$p" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      t = $2; if (!(t in body)) order[++n] = t
      if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); body[t] = body[t] "    public static final int[] " $3 " = " v ";\n" }
      else body[t] = body[t] "    public static final int " $3 " = " $4 ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$d/R.txt" "$A/R.txt" > "$T/generated-sources/r-libs/${p//.//}/R.java"
done
# -- 5. view binding classes
rm -rf "$T/generated-sources/binding"
java "$B/tools/ViewBindingGen.java" "$B/src/main/res" "$T/generated-sources/binding" "$APP_PKG"
echo "android-res: ${#LIBS[@]} AARs, $(wc -l < "$A/stub/missing.txt") stub framework ids, $(wc -l < "$MACROS") macros -> $A/resources.ap_"
