#!/bin/bash
# Starts PostgreSQL with the server's user and database, then the Parse server in the background,
# and waits until /parse/health answers. `server/start.sh stop` stops the Parse server.
set -e
cd "$(dirname "$0")"
if [ "$1" = stop ]; then
    [ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null || true
    rm -f server.pid
    exit 0
fi
pg_ctlcluster 15 main start 2>/dev/null || service postgresql start
for i in $(seq 1 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='motifit'\"" | grep -q 1 ||
    su postgres -c "psql -qc \"create user motifit with password 'motifit'\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='motifit'\"" | grep -q 1 ||
    su postgres -c "createdb -O motifit motifit"
[ -d node_modules ] || npm ci --no-audit --no-fund
nohup node index.js > server.log 2>&1 &
echo $! > server.pid
for i in $(seq 1 60); do
    curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
    sleep 1
done
cat server.log
exit 1
