#!/usr/bin/env bash
# Points the test JVM at the local API stand-in (stubs/server): writes into $T/stub a hosts file
# (for -Djdk.net.hosts.file) that maps every host the app calls to one loopback address picked at
# random per build, so builds running side by side don't collide, a key for the stand-in with
# those names (server.p12) and a truststore with its certificate (truststore.p12).
set -e
T=${T:-target}
D=$T/stub
HOSTS="api.streamhost.example api.streams.example api.alarm-streams.example api.station-service.example
  api.wakeup-stations.example api.streaming-app.example itunes.apple.com stream.radio-stub.example"
mkdir -p "$D"
rm -f "$D/server.p12" "$D/truststore.p12" "$D/stub.cer"
A=127.$((RANDOM % 254 + 1)).$((RANDOM % 256)).$((RANDOM % 254 + 1))
{ echo "127.0.0.1 localhost $HOSTNAME"; echo "$A" $HOSTS; } > "$D/hosts"
SAN=$(printf 'dns:%s,' $HOSTS)
quiet() { "$@" > "$D/keytool.log" 2>&1 || { cat "$D/keytool.log"; exit 1; }; }
quiet keytool -genkeypair -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=radio-stub -ext "SAN=${SAN%,}"
quiet keytool -exportcert -keystore "$D/server.p12" -storepass changeit -alias stub -rfc -file "$D/stub.cer"
quiet keytool -importcert -noprompt -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias stub -rfc -file "$D/stub.cer"
