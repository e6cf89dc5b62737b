#!/usr/bin/env bash
# Stand-in for the repository database: sets up a local PostgreSQL 15 database that the
# stand-in database driver (stubs/src/main/java/oracle/jdbc, standin.db) connects the agent to.
# Run as root; safe to run again. It
#   - starts PostgreSQL (cluster 15/main; installs the postgresql package where it is missing),
#   - creates the role and the database (owned by the role) if absent, and pgcrypto in it,
#   - loads, as the role, src/main/sql/repository.sql, then every stubs/sql/*.sql in name order,
#   - inserts the gateway row (sys.mgw$_gateway) when there is none,
# and prints the agent's connection arguments.
# Settings (environment): MGW_DB_NAME (default mgw), MGW_DB_USER (mgw), MGW_DB_PASSWORD (mgw),
# MGW_DB_HOST (localhost), MGW_DB_PORT (5432).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
name="${MGW_DB_NAME:-mgw}"
user="${MGW_DB_USER:-mgw}"
password="${MGW_DB_PASSWORD:-mgw}"
host="${MGW_DB_HOST:-localhost}"
port="${MGW_DB_PORT:-5432}"

if ! command -v pg_ctlcluster >/dev/null || [ ! -d /etc/postgresql/15/main ]; then
  apt-get install -y postgresql || { apt-get update && apt-get install -y postgresql; }
fi
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
for _ in $(seq 1 60); do
  pg_isready -q -h "$host" -p "$port" && break
  sleep 0.5
done
pg_isready -h "$host" -p "$port"

# as the server's superuser: the role, the database and pgcrypto
admin() { (cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$port" "$@"); }
admin -d postgres -v user="$user" -v password="$password" -v name="$name" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'name', :'user')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'name') \gexec
SQL
admin -d "$name" -c 'SET client_min_messages = warning' -c 'CREATE EXTENSION IF NOT EXISTS pgcrypto'

# as the role: the repository tables, the stand-in's SQL, the gateway row
as_user() {
  PGPASSWORD="$password" psql -X -q -v ON_ERROR_STOP=1 -h "$host" -p "$port" -U "$user" \
    -d "$name" "$@"
}
as_user -c 'SET client_min_messages = warning' -f "$root/src/main/sql/repository.sql"
for f in "$root"/stubs/sql/*.sql; do
  [ -e "$f" ] || continue
  as_user -c 'SET client_min_messages = warning' -f "$f"
done
as_user -c 'INSERT INTO sys.mgw$_gateway (agent_status)
              SELECT 0 WHERE NOT EXISTS (SELECT 1 FROM sys.mgw$_gateway)'
guid="$(as_user -At -c 'SELECT rawtohex(gw_guid) FROM sys.mgw$_gateway')"

echo "repository database ready: $user@$host:$port/$name, gateway GUID $guid"
echo "agent arguments: -database $host:$port/$name -username $user -password $password -connType THIN"
echo "psql: PGPASSWORD=$password psql -h $host -p $port -U $user $name"
