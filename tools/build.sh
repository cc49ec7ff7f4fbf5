#!/usr/bin/env bash
# 构建入口：准备好 Maven 用不了的部分（AndroidX 的 AAR、Debian 的 aapt2 生成 R 与资源包），再调用 mvn。
#   bash tools/build.sh test      编译并跑全部测试（Robolectric）
#   bash tools/build.sh start     在 Robolectric 里按 Android 的方式启动应用，截图到 target/screens/
#   bash tools/build.sh <mvn 参数> 其余参数原样交给 mvn
# 本地仓库默认在 ~/.m2/memoryloop（MEMORYLOOP_M2 可改），AndroidX 的 POM 只在那里改写。
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
REPO=${MEMORYLOOP_M2:-$HOME/.m2/memoryloop}
MVN=(mvn -B -q -Dmaven.repo.local="$REPO")
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Debian 的 aapt/aapt2 与 framework-res.apk
if ! command -v aapt2 >/dev/null || ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$REPO" "$T/tmp" "$T/aars"

# ── 1. AAR：让 POM 可用，把每个 AAR 的 classes.jar 放成同名 jar，直到依赖树全部解析 ──
resolve() { "${MVN[@]}" dependency:resolve -DincludeScope=test "$@" 2>&1 || true; }
for pass in 1 2 3 4 5 6; do
  python3 tools/fix_poms.py "$REPO"
  out=$(resolve)
  missing=$(grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' <<<"$out" | grep -v '^com\.elvevik:' | sort -u || true)
  [ -z "$missing" ] && break
  fetch=$T/aarfetch; mkdir -p "$fetch"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aarfetch</artifactId><version>1</version><dependencies>'
    for m in $missing; do IFS=: read -r g a _ v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$fetch/pom.xml"
  (cd "$fetch" && "${MVN[@]}" dependency:resolve >/dev/null 2>&1 || true)
  for m in $missing; do IFS=: read -r g a _ v <<<"$m"
    dir=$REPO/${g//.//}/$a/$v; aar=$dir/$a-$v.aar
    if [ ! -f "$aar" ]; then echo "build.sh: 找不到 $m（既无 jar 也无 aar）" >&2; continue; fi
    x=$(mktemp -d); (cd "$x" && unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 2>/dev/null || true)
    mkdir -p "$x/merged"
    [ -f "$x/classes.jar" ] && (cd "$x/merged" && unzip -q -o ../classes.jar)
    for l in "$x"/libs/*.jar; do [ -f "$l" ] && (cd "$x/merged" && unzip -q -o "$l"); done
    # 多平台根构件（ui、foundation…）的 classes.jar 是空的：zip 不肯打空包，就写一个空 jar
    (cd "$x/merged" && zip -q -r "$dir/$a-$v.jar" . >/dev/null 2>&1) ||
      python3 -c "import zipfile;zipfile.ZipFile('$dir/$a-$v.jar','w').close()"
    rm -rf "$x"
  done
done

# ── 2. 资源：aapt2 编译各 AAR 的 res，与清单、assets 一起链接成资源包，并生成 R ──
"${MVN[@]}" dependency:build-classpath -DincludeScope=test -Dmdep.outputFile="$T/cp.txt" >/dev/null
R=$T/generated-sources/r; rm -rf "$R"; mkdir -p "$R"
flats=(); pkgs=()
for jar in $(tr ':' '\n' < "$T/cp.txt"); do
  aar=${jar%.jar}.aar; [ -f "$aar" ] || continue
  name=$(basename "${jar%.jar}"); d=$T/aars/$name
  if [ ! -f "$d/done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$d/res.flata"; fi
    touch "$d/done"
  fi
  [ -f "$d/res.flata" ] && flats+=(-R "$d/res.flata")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# framework-res 是 API 29，没有 androidx.core 用到的 android:attr/lStar（API 31）：补一个只含它的桩包
LSTAR=$T/aars/lstar.apk
if [ ! -f "$LSTAR" ]; then
  s=$(mktemp -d); mkdir -p "$s/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$s/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$s/res/values/values.xml"
  aapt package -x -f -M "$s/AndroidManifest.xml" -S "$s/res" -F "$LSTAR" >/dev/null
  rm -rf "$s"
fi
own=()
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o "$T/aars/app.flata"; own=(-R "$T/aars/app.flata"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" -I "$LSTAR" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --auto-add-overlay "${flats[@]}" "${own[@]}" --java "$R" \
  --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 34

# ── 3. Maven ──
case "${1:-}" in
  start) shift
    # 对话 API 的替身（stubs/）跑在本机，Base URL 指向它；启动后发一句话，截图到 target/screens/
    port=${STUB_PORT:-18080}
    setsid python3 stubs/chat_api_stub.py "$port" & stub=$!
    trap 'kill -- -$stub 2>/dev/null || true' EXIT
    "${MVN[@]}" test-compile exec:exec@start -Dmemoryloop.baseUrl="http://127.0.0.1:$port/v1" \
      -Dmemoryloop.say="${SAY:-你好，我在准备数据库期末考试}" "$@" ;;
  *) exec mvn -B -Dmaven.repo.local="$REPO" "$@" ;;
esac
