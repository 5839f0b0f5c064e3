#!/bin/bash
# Builds the engine's stand-in (engine.c) with this machine's gcc into OUTDIR/libmain.so, and
# OUTDIR/libsmoke.so for Test graphics: the names VCSActivity.getLibraries() gives. On a phone
# each runs in a game process of its own; here one JVM may load both, so libsmoke carries no
# code of its own and answers through libmain, keeping one engine state.
set -e
out=${1:?usage: build.sh OUTDIR}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    "$(dirname "$0")/engine.c" -o "$out/libmain.so" -lpthread
echo | gcc -shared -fPIC -x c - -o "$out/libsmoke.so" \
    -Wl,--no-as-needed -L"$out" -lmain -Wl,-rpath,'$ORIGIN'
