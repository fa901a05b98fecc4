#!/bin/sh
# Makes the stand-in chat server's TLS certificate (stubs/chat-server): a key pair for the name
# the app verifies, chatservice.example, in server.p12, and a trust store holding its certificate
# in truststore.p12 for the client side (the test run names it in javax.net.ssl.trustStore).
# Does nothing when both exist.
set -e
cd "$(dirname "$0")"
[ -f server.p12 ] && [ -f truststore.p12 ] && exit 0
rm -f server.p12 server.crt truststore.p12
KEYTOOL=keytool
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"
"$KEYTOOL" -genkeypair -alias chatservice -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=chatservice.example -ext SAN=dns:chatservice.example \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
"$KEYTOOL" -exportcert -rfc -alias chatservice -keystore server.p12 -storepass changeit -file server.crt
"$KEYTOOL" -importcert -noprompt -alias chatservice -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit
