#!/usr/bin/env bash
# Prepares the web stand-in (stubs.WebStandIn) in stubs/web/generated/ (not committed; made when run):
#   server.p12      its key pair and self-signed certificate, for every host name it stands in for (keytool);
#   truststore.p12  a trust store holding only that certificate, for the program's -Djavax.net.ssl.trustStore;
#   hosts           those host names (and localhost and this machine's name) on 127.0.0.1, for the program's
#                   -Djdk.net.hosts.file (with that property the JVM resolves names from this file alone).
# The key pair is made once (delete generated/ or pass --force for a new one); the hosts file every time.
# Store passwords: "standin" (WebStandIn's default --storepass).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/generated"
pass=standin
hosts=(api.twitch.tv id.twitch.tv tmi.twitch.tv irc-ws.chat.twitch.tv pubsub-edge.twitch.tv callback.example
  www.updates.example www.touch-portal.com www.assets-vendor.example
  www.app-vendor.example www.app-site.example www.product-site.example www.panelstudio.example
  community.panelstudio.example www.remote-deck.example www.vendor.example www.upgrades.example
  www.app-updates.example plugin-docs.example)
mkdir -p "$out"
if [ "${1:-}" = "--force" ]; then rm -f "$out/server.p12" "$out/truststore.p12" "$out/standin.crt"; fi
if [ ! -f "$out/server.p12" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/server.p12" "$out/truststore.p12" "$out/standin.crt"
  san=$(printf 'dns:%s,' "${hosts[@]}")ip:127.0.0.1
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=Stand-in web hosts, O=stand-in" -ext "SAN=$san" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
  keytool -exportcert -noprompt -alias standin -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pass" \
    -rfc -file "$out/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$out/standin.crt" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass "$pass"
fi
{
  echo "127.0.0.1 localhost"
  name=$(hostname 2>/dev/null || true)
  if [ -n "$name" ] && [ "$name" != localhost ]; then echo "127.0.0.1 $name"; fi
  for h in "${hosts[@]}"; do echo "127.0.0.1 $h"; done
} > "$out/hosts"
echo "stand-in web files in $out:"
echo "  program JVM: -Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass"
echo "  stand-in:    java -cp \"stubs/target/classes:stubs/target/lib/*\" stubs.WebStandIn --keystore $out/server.p12"
