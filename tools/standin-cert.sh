#!/bin/bash
# Makes the stand-in server's key and self-signed certificate for 127.0.0.1 (target/standin.p12),
# once per build tree. The test JVM serves it (javax.net.ssl.keyStore) and trusts it
# (javax.net.ssl.trustStore), both set in the pom's surefire argLine. $1 is the keytool to use.
set -e
store=target/standin.p12
[ -f "$store" ] && exit 0
mkdir -p target
"$1" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$store" \
  -storepass standin -keypass standin
