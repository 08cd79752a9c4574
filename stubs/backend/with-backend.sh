#!/usr/bin/env bash
# Usage: bash stubs/backend/with-backend.sh <command...>
# Runs <command> from the repo root while server.py (stand-in backend + OSS) serves HTTPS on
# 127.0.0.1:443; files for the JVM (hosts, trust.p12) go to stubs/run/.
set -u
cd "$(dirname "$0")/../.." || exit 1
R=stubs/run
mkdir -p $R
{ cat stubs/hosts; echo "127.0.0.1 $(hostname)"; } > $R/hosts
if [ ! -s $R/server.pem ] || [ ! -s $R/server.key ] || [ ! -s $R/trust.p12 ]; then
  rm -f $R/server.pem $R/server.key $R/trust.p12
  SAN=DNS:localhost,IP:127.0.0.1
  for h in api.honeyfarm.example api.bee-app.example api.hive-portal.example api.apiary-app.example oss.bee-app.example; do
    SAN=$SAN,DNS:$h
  done
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=bee-backend-stub \
    -keyout $R/server.key -out $R/server.pem -addext "subjectAltName=$SAN" 2>/dev/null &&
  keytool -importcert -noprompt -storetype PKCS12 -alias bee-backend-stub -file $R/server.pem \
    -keystore $R/trust.p12 -storepass changeit >/dev/null 2>&1 || { echo "with-backend: cert setup failed" >&2; exit 1; }
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "with-backend: port 443 already in use" >&2; exit 1; fi
python3 stubs/backend/server.py $R/server.pem $R/server.key > $R/backend.log 2>&1 &
PID=$!
for _ in $(seq 100); do
  up && break
  kill -0 $PID 2>/dev/null || { echo "with-backend: server failed:" >&2; cat $R/backend.log >&2; exit 1; }
  sleep 0.1
done
up || { echo "with-backend: server did not start" >&2; kill $PID; exit 1; }
"$@"
RC=$?
kill $PID 2>/dev/null
wait $PID 2>/dev/null
exit $RC
