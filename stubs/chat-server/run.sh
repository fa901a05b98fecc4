#!/bin/sh
# Builds and starts the stand-in chat server (src/ChatServer.java) on 127.0.0.1:<port>, seeded
# from data.txt. Usage: stubs/chat-server/run.sh <port>
set -e
cd "$(dirname "$0")"
PORT=${1:?usage: run.sh <port>}
sh ./certs.sh
mkdir -p out
javac -d out src/ChatServer.java
exec java -cp out ChatServer "$PORT" data.txt server.p12 changeit
