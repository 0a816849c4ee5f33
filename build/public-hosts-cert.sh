#!/usr/bin/env bash
# Makes (once) the self-signed certificate of the host names in stubs/public-hosts, which the TLS replacement
# cloudserver.PublicHosts serves: target/public-hosts.p12 holds its key, target/public-hosts-trust.p12 only the
# certificate, the JVM's trust store (-Djavax.net.ssl.trustStore in pom.xml's argLine). Both stores' password
# comes in $PUBLIC_HOSTS_PASSWORD (pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -f $T/public-hosts-trust.p12 ] && exit 0
mkdir -p $T
rm -f $T/public-hosts.p12 $T/public-hosts.cer
san=$(grep -v '^#' stubs/public-hosts | tr -s ' \t' '\n' | grep -v '^127\.' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore $T/public-hosts.p12 -storetype PKCS12 -storepass "$PUBLIC_HOSTS_PASSWORD" -alias public-hosts \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud-disk.example -ext "SAN=$san,ip:127.0.0.1"
keytool -exportcert -keystore $T/public-hosts.p12 -storetype PKCS12 -storepass "$PUBLIC_HOSTS_PASSWORD" -alias public-hosts -file $T/public-hosts.cer
keytool -importcert -noprompt -keystore $T/public-hosts-trust.p12 -storetype PKCS12 -storepass "$PUBLIC_HOSTS_PASSWORD" -alias public-hosts -file $T/public-hosts.cer
