#!/usr/bin/env bash
# Starts the stand-in for the portal's push API (PortalPushApi.java) on 127.0.0.1:443 with a
# self-signed certificate for the app's host, made here. The app's JVM reaches it through
# stubs/hosts and target/stub/trust.p12 (surefire's argLine in pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
host=app.example
out=../target/stub
rm -rf "$out"
mkdir -p "$out"
keytool -genkeypair -alias portal -keyalg EC -groupname secp256r1 -dname "CN=$host" \
  -ext "san=dns:$host" -validity 30 -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit
keytool -exportcert -alias portal -keystore "$out/server.p12" -storepass changeit \
  -file "$out/portal.cer" 2>/dev/null
keytool -importcert -noprompt -alias portal -file "$out/portal.cer" -storetype PKCS12 \
  -keystore "$out/trust.p12" -storepass changeit >/dev/null 2>&1
exec java PortalPushApi.java "$out/server.p12" changeit
