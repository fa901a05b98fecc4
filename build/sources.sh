#!/usr/bin/env bash
# Copies the app's sources (and stubs/libs) into target/src, leaving out the files listed in build/excluded.txt
# (one path under src/main/java a line, then its reason), so that javac and kotlinc build the same set.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/src; mkdir -p target/src
cp -r src/main/java/. target/src/
# stand-ins for libraries that no registry serves (see README, stubs/)
[ -d stubs/libs ] && cp -r stubs/libs/. target/src/
{ grep -v '^\s*\(#\|$\)' build/excluded.txt | awk '{print $1}' | while read -r f; do rm -f "target/src/$f"; done; } || true
