#!/usr/bin/env bash
# Android packaging steps that Maven has no plugin for; pom.xml runs them with exec-maven-plugin.
#   resources: unpacks the AARs listed in target/aars.txt (their classes.jar into target/classes,
#              those of target/test-aars.txt into target/test-classes), compiles and links their
#              res/ with the app's through aapt2,
#              generates the R classes and the native stand-ins (gcc).
#   package:   dexes the app classes (d8), writes the expected-hash lists R.raw.classes_dex and
#              R.raw.libipclient_<cpu>, links again and puts classes.dex and the library into
#              target/ipclient.apk; writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

resources() {
  rm -rf $T/aars $T/flat $T/generated-sources/r $T/gen-res
  mkdir -p $T/aars $T/flat $T/generated-sources/r $T/gen-res/raw $T/native $T/classes $T/test-classes
  for aar in $(tr ':' '\n' < $T/test-aars.txt); do
    mkdir -p $T/aars/test && (cd $T/aars/test && jar xf "$aar" classes.jar && cd ../../test-classes && jar xf ../aars/test/classes.jar)
  done
  local pkgs=() overlays=()
  for aar in $(tr ':' '\n' < $T/aars.txt); do
    local name; name=$(basename "$aar" .aar)
    local dir=$T/aars/$name
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aars/$name/classes.jar")
    [ -d "$dir/res" ] || continue
    [ -n "$(ls -A "$dir/res")" ] || continue
    # The API-29 aapt2 knows neither <macro> nor the API-31+ resources of the -v30.. folders.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +
    if grep -q '<macro ' "$dir/res/values/values.xml" 2>/dev/null; then
      grep -rl '@macro/' "$dir/res" | xargs perl -0pi -e '
        BEGIN { local $/; open(my $v, "<", "'"$dir"'/res/values/values.xml") or die; my $x = <$v>;
                while ($x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g) { $m{$1} = $2 } }
        s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
        1 while s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g;'
    fi
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
    local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$pkg" = androidx.navigation.common ] || pkgs+=("$pkg")
  done
  # androidx.core's ColorStateListItem reads android:lStar (API 31); API 29's framework lacks it.
  mkdir -p $T/lstar/res/values
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/attrs.xml
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
  aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
  # The project keeps androidx.navigation.common.R (src/main/java) with its ids: the table must give them.
  sed -n 's/.*public static final int \([A-Za-z_]*\)=\(0x7f03[0-9a-f]*\);/com.daltatro.android.ipclient:attr\/\1 = \2/p' \
    src/main/java/androidx/navigation/common/R.java > $T/stable-ids.txt
  natives
  # The expected-hash lists: written when classes.dex or the library is built (package, natives).
  for f in classes_dex libipclient_x86 libipclient_arm libipclient_arm64; do
    if [ -f $T/hashes/$f ]; then cp $T/hashes/$f $T/gen-res/raw/$f; else : > $T/gen-res/raw/$f; fi
  done
  printf '%s\n' "${overlays[@]}" > $T/overlays.txt
  printf '%s' "$(IFS=:; echo "${pkgs[*]}")" > $T/extra-packages.txt
  link $T/stable-ids.txt --java $T/generated-sources/r --emit-ids $T/ids.txt
}

link() { # stable-ids-file [aapt2 link options]
  local ids=$1; shift
  aapt2 compile --dir src/main/res -o $T/flat/app.zip
  aapt2 compile --dir $T/gen-res -o $T/flat/gen.zip
  mapfile -t overlays < $T/overlays.txt
  aapt2 link -o $T/ipclient.apk -I $FRAMEWORK -I $T/lstar/lstar.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --no-version-vectors --stable-ids "$ids" \
    --extra-packages "$(cat $T/extra-packages.txt)" "${overlays[@]}" $T/flat/gen.zip $T/flat/app.zip "$@"
}

cpu_list() {
  case "$(uname -m)" in
    x86_64|i?86) echo libipclient_x86 ;;
    aarch64|arm64) echo libipclient_arm64 ;;
    *) echo libipclient_arm ;;
  esac
}

# Builds the stand-ins when their sources are newer, and lists the library's hash when it is built (a library
# changed after its build then fails the app's integrity check, as on a device).
natives() {
  local jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  mkdir -p $T/hashes
  if [ ! $T/native/libipclient.so -nt stubs/libipclient.c ] || [ ! -f $T/hashes/$(cpu_list) ]; then
    gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" stubs/libipclient.c -o $T/native/libipclient.so -lpthread
    (cd $T/native && sha256sum libipclient.so) | awk '{print $1 " libipclient.so"}' > $T/hashes/$(cpu_list)
  fi
  [ $T/native/ipservers -nt stubs/ipservers.c ] || gcc -O2 -Wall stubs/ipservers.c -o $T/native/ipservers -lpthread
}

package() {
  rm -rf $T/dex && mkdir -p $T/dex
  find $T/classes/com/daltatro $T/classes/androidx/navigation/common -name '*.class' > $T/dex/inputs.txt
  java -cp $T/tools/r8.jar com.android.tools.r8.D8 --release --no-desugaring --min-api 26 \
    --output $T/dex @$T/dex/inputs.txt
  local lib; lib=$(cpu_list)
  (cd $T/dex && sha256sum classes.dex) | awk '{print $1 " classes.dex"}' > $T/hashes/classes_dex
  cp $T/hashes/classes_dex $T/hashes/$lib $T/gen-res/raw/
  link $T/ids.txt
  (cd $T/dex && jar ufM ../ipclient.apk classes.dex)
  local abi; abi=$([ $lib = libipclient_x86 ] && echo x86_64 || echo arm64-v8a)
  mkdir -p $T/apklib/lib/$abi && cp $T/native/libipclient.so $T/apklib/lib/$abi/
  (cd $T/apklib && jar ufM ../ipclient.apk lib)
  mkdir -p $T/test-classes/com/android/tools
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$T/ipclient.apk" > $T/test-classes/com/android/tools/test_config.properties
}

"$@"
