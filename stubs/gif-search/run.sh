#!/bin/sh
# Builds and starts the GIF search stand-in (src/GifSearch.java) on 127.0.0.1:<port> (0: any free
# port; the first line it prints names it). Usage: stubs/gif-search/run.sh [port]
set -e
cd "$(dirname "$0")"
mkdir -p out
javac -d out src/GifSearch.java
exec java -cp out GifSearch "${1:-0}"
