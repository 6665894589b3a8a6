#!/usr/bin/env bash
# Starts the app's backend on loopback (PostgreSQL in a cluster of its own in a scratch folder,
# then parse-server on 127.0.0.1:1337), runs the command given, stops both, and exits with the
# command's status. Example: backend/serve.sh mvn test
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
pgport=${PG_PORT:-54329}
scratch=$(mktemp -d /tmp/avtodelo-backend.XXXXXX)
chmod 755 "$scratch"

as_pg() {
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
if [ "$(id -u)" = 0 ]; then chown postgres "$scratch"; fi

server_pid=
stop() {
  set +e
  if [ -n "$server_pid" ]; then kill "$server_pid" 2>/dev/null; wait "$server_pid" 2>/dev/null; fi
  as_pg "$pgbin/pg_ctl" -D "$scratch/pg" -m fast -w stop >/dev/null 2>&1 || true
  rm -rf "$scratch"
}
trap stop EXIT

as_pg "$pgbin/initdb" -D "$scratch/pg" -U postgres --auth=trust >"$scratch/initdb.log" 2>&1
as_pg "$pgbin/pg_ctl" -D "$scratch/pg" -l "$scratch/pg.log" -w \
  -o "-c listen_addresses=127.0.0.1 -c port=$pgport -c unix_socket_directories=$scratch" start >/dev/null
as_pg "$pgbin/createdb" -h 127.0.0.1 -p "$pgport" -U postgres avtodelo

mkdir -p "$scratch/server"
(cd "$scratch/server" && DATABASE_URI="postgres://postgres@127.0.0.1:$pgport/avtodelo" \
  exec node "$here/index.js" >"$scratch/server.log" 2>&1) &
server_pid=$!

for _ in $(seq 1 120); do
  if curl -sf -H 'X-Parse-Application-Id: avtodelo' http://127.0.0.1:1337/parse/health >/dev/null; then
    break
  fi
  if ! kill -0 "$server_pid" 2>/dev/null; then cat "$scratch/server.log"; exit 1; fi
  sleep 0.5
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { cat "$scratch/server.log"; exit 1; }
echo "backend: parse-server on http://127.0.0.1:1337/parse"

set +e
"$@"
status=$?
exit $status
