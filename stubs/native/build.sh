#!/usr/bin/env bash
# Builds the TouchPortalLib2 stand-in (see TouchPortalLib2.c) next to this script.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$here/libTouchPortalLib2.so" "$here/TouchPortalLib2.c"
