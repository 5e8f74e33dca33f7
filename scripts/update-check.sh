#!/bin/sh
# Runs the app's start (AppHost) with AppUpdates.check {"force":true} and AppUpdates.status against
# an HTTPS server on 127.0.0.1 only, so the check never reaches the fixed IP address or any outside
# host. Usage: scripts/update-check.sh [MANIFEST.json]  (default: a made-up release with code 11).
# Needs python3, openssl and keytool.
set -e
cd "$(dirname "$0")/.."
work=$(mktemp -d)
trap 'kill "$server" 2>/dev/null; rm -rf "$work"' EXIT
mkdir -p "$work/www/updates"
if [ -n "$1" ]; then cp "$1" "$work/www/updates/stable.json"; else
  cat > "$work/www/updates/stable.json" <<'JSON'
{"schemaVersion":1,"release":{"applicationId":"com.zallerio.focus","versionCode":11,"versionName":"0.3.0",
 "minSdk":24,"size":1024,"sha256":"0000000000000000000000000000000000000000000000000000000000000000",
 "notes":"本地测试版本","url":"https://github.com/example-user/example-repo/releases/download/v0.3.0/zallerio-focus-0.3.0-debug.apk"}}
JSON
fi
cp "$work/www/updates/stable.json" "$work/www/updates/domain-stable.json"
# A certificate for 127.0.0.1, trusted next to the JDK's own authorities (Maven keeps its downloads).
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 2 -subj /CN=127.0.0.1 \
  -addext subjectAltName=IP:127.0.0.1 -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
cp "${JAVA_HOME:-$java_home}/lib/security/cacerts" "$work/trust.jks"
chmod u+w "$work/trust.jks"
keytool -importcert -noprompt -alias focus-local -file "$work/cert.pem" -keystore "$work/trust.jks" \
  -storepass changeit >/dev/null
python3 -c '
import functools, http.server, ssl, sys
server = http.server.HTTPServer(("127.0.0.1", 0),
    functools.partial(http.server.SimpleHTTPRequestHandler, directory=sys.argv[1]))
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER); context.load_cert_chain(sys.argv[2], sys.argv[3])
server.socket = context.wrap_socket(server.socket, server_side=True)
open(sys.argv[4], "w").write(str(server.server_port)); server.serve_forever()
' "$work/www" "$work/cert.pem" "$work/key.pem" "$work/port" 2>"$work/server.log" &
server=$!
while [ ! -s "$work/port" ]; do kill -0 "$server" || exit 1; sleep 0.1; done
base="https://127.0.0.1:$(cat "$work/port")/updates"
printf 'AppUpdates.check {"force":true}\nAppUpdates.status\n' > "$work/calls.txt"
mvn -B test -Dtest=AppHost -Dcalls="$work/calls.txt" \
  -Dfocus.updates.manifestUrl="$base/stable.json" -Dfocus.updates.fallbackUrl="$base/domain-stable.json" \
  -Djavax.net.ssl.trustStore="$work/trust.jks" -Djavax.net.ssl.trustStorePassword=changeit
echo "Requests the local server answered:"; cat "$work/server.log"
