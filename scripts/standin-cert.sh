#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for api.weixin.qq.com (target/standin/server.p12)
# and the trust store the test JVM uses (target/standin/trust.p12).
# Usage: standin-cert.sh <build-dir>
set -euo pipefail
D="$1/standin"
[ -f "$D/trust.p12" ] && exit 0
mkdir -p "$D"; rm -f "$D/server.p12"
keytool -genkeypair -keystore "$D/server.p12" -storetype PKCS12 -storepass standin -keypass standin \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.weixin.qq.com" \
  -ext "SAN=dns:api.weixin.qq.com,dns:localhost"
keytool -exportcert -keystore "$D/server.p12" -storepass standin -alias server -file "$D/server.crt"
keytool -importcert -noprompt -keystore "$D/trust.p12" -storetype PKCS12 -storepass standin \
  -alias server -file "$D/server.crt"
