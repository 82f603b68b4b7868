#!/bin/sh
# Builds the native client stand-in (client_stub.c) into DIR, once under each library name of
# Client1621Contract.libraryLoadOrder, with the machine's gcc. Usage: build.sh DIR [JDK]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
contract="$here/../../src/main/java/com/lorneto/launcher/core/game/Client1621Contract.kt"
java_home=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
names=$(sed -n 's/.*libraryLoadOrder = listOf(\(.*\)).*/\1/p' "$contract" | tr -d '" ' | tr ',' ' ')
[ -n "$names" ]
mkdir -p "$out"
for name in $names; do
    natives=; [ "$name" = plugin ] && natives=-DSTANDIN_NATIVES
    gcc -shared $natives -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$out/lib$name.so" "$here/client_stub.c" -lpthread
done
