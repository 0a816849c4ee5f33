#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes,
# androidx.test:monitor into target/test-libs for the tests), then has Debian's aapt make R, in each
# package that the code takes it from and in each library's package, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-libs $T/generated-sources/r $T/aars/exploded
res_args=()
packages="cn.ks.yun:cn.ks.yun.widget:cn.ks.yun.android.home:cn.ks.yun.android.setting:cn.ks.yun.android.personinfo"
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aars/exploded/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    case "$name" in
      *monitor-*) cp "$dir/classes.jar" $T/test-libs/monitor.jar; continue ;;
      *espresso-*) continue ;;
      *) unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d $T/classes ;;
    esac
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$packages"
