#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the classes of each AAR dependency,
# makes R and the binary resources with aapt, writes Robolectric's test_config.properties and
# compiles the JNI stand-ins of stubs/native into target/native.
set -euo pipefail
base="$1"; target="$2"; framework="$3"
aar="$target/aar"
mkdir -p "$aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

unpack() { # list-file destination
  tr ":" "\n" < "$1" | while read -r f || [ -n "$f" ]; do
    [ -n "$f" ] || continue
    name=$(basename "$f" .aar)
    mkdir -p "$aar/$name"
    if [ ! -f "$aar/$name/.done" ]; then
      unzip -qo "$f" 'classes.jar' 'libs/*.jar' -d "$aar/$name" 2>/dev/null || true
      touch "$aar/$name/.done"
    fi
    [ -f "$aar/$name/R.txt" ] || unzip -qo "$f" 'R.txt' 'AndroidManifest.xml' -d "$aar/$name" 2>/dev/null || true
    for j in "$aar/$name"/classes.jar "$aar/$name"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x "META-INF/*" -d "$2"; fi
    done
  done
}
unpack "$aar/main-aars.txt" "$target/classes"
# the AARs that only the tests bring (androidx.test:monitor and the rest)
comm -23 <(tr ':' '\n' < "$aar/test-aars.txt" | sort) <(tr ':' '\n' < "$aar/main-aars.txt" | sort) > "$aar/test-only.txt"
unpack "$aar/test-only.txt" "$target/test-classes"

# the resources of the AARs whose own R their classes read at run time (ViewCompat's and PoolingContainer's tags, RecyclerView's
# attributes, Glide's view tag), with an R for each package. aapt 1 cannot read the values of every AAR, and the
# framework it links against has no android:lStar (API 31), so that attribute is dropped from core's styleables.
lib_res=(); lib_packages=""
for lib in core customview-poolingcontainer recyclerview glide; do
  f=$(tr ":" "\n" < "$aar/main-aars.txt" | grep "/$lib-[0-9.]*\.aar$" || true)
  [ -n "$f" ] || continue
  d="$aar/$(basename "$f" .aar)"
  if [ ! -f "$d/.res" ]; then
    unzip -qo "$f" 'res/*' AndroidManifest.xml -d "$d"
    sed -i '/android:lStar/d' "$d"/res/values*/*.xml
    touch "$d/.res"
  fi
  lib_res+=(-S "$d/res")
  lib_packages="$lib_packages${lib_packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done

assets="$base/src/main/assets"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${lib_res[@]}" --extra-packages "$lib_packages" -A "$assets" -I "$framework" \
  -F "$target/resources.ap_"

# R classes of the other AAR packages, made from their R.txt: their resources are not packaged, but their
# code needs the ids (e.g. the view tags that ComponentActivity sets). One name gets one id in every
# package, as in a merged R.
rargs=()
for d in "$aar"/*/; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$lib_packages:" in *":$pkg:"*) continue ;; esac
  rargs+=("pkg=$pkg" "$d/R.txt")
done
[ ${#rargs[@]} -eq 0 ] || awk -v root="$target/generated-sources/r" -v next_id=2113929216 '
  function flush(  t) {
    if (out == "") return
    printf "package %s;\n\npublic final class R {\n", cur > out
    for (t in body) printf "\tpublic static final class %s {\n%s\t}\n", t, body[t] > out
    print "}" > out; close(out); split("", body); out = ""
  }
  FNR == 1 { flush(); cur = pkg; dir = pkg; gsub(/\./, "/", dir); system("mkdir -p \"" root "/" dir "\""); out = root "/" dir "/R.java" }
  $1 == "int[]" { v = $0; sub(/^int\[\] [^ ]+ [^ ]+ /, "", v); body[$2] = body[$2] "\t\tpublic static int[] " $3 " = " v ";\n"; next }
  $2 == "styleable" { body[$2] = body[$2] "\t\tpublic static int " $3 " = " $4 ";\n"; next }
  { k = $2 "/" $3; if (!(k in ids)) ids[k] = next_id++; body[$2] = body[$2] sprintf("\t\tpublic static int %s = 0x%08x;\n", $3, ids[k]) }
  END { flush() }' "${rargs[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=kr.go.galrovel
PROPS

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
