#!/usr/bin/env bash
# Stand-in for the real sites' certificates: one self-signed certificate for every HTTPS host name
# of stubs/hosts, kept in DIR/keystore.p12 for the stand-in sites and in DIR/truststore.p12 for the
# app's JVM (javax.net.ssl.trustStore). Made once; both passwords are "changeit".
# Usage: bash stubs/make-cert.sh DIR
set -eu
dir=${1:?usage: make-cert.sh DIR}
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
san=$(sed "s/#.*//" "$(dirname "$0")/hosts" | tr -s " \t" "\n" | grep -v -e "^[0-9]" -e "^$" | sed "s/^/dns:/" | paste -sd,)
rm -f "$dir/keystore.p12" "$dir/site.crt"
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub sites" \
  -ext "SAN=$san" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias site -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/site.crt"
keytool -importcert -noprompt -alias site -file "$dir/site.crt" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
