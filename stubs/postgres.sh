#!/usr/bin/env bash
# Sustituto del servidor Oracle: instala PostgreSQL (paquete de Debian) si falta, lo arranca y vuelve a
# crear la base database_name y un rol de acceso por cada user_X/passwd_X del parameters.yml de muestra.
set -euo pipefail
f=$(dirname "$0")/servidor/home/telcos/app/config/parameters.yml
command -v pg_lsclusters >/dev/null || { apt-get update -q && apt-get install -y -q postgresql; }
read -r version cluster _ < <(pg_lsclusters -h)
pg_ctlcluster "$version" "$cluster" status >/dev/null || pg_ctlcluster "$version" "$cluster" start
valor() { sed -n "s/^ *$1: *//p" "$f"; }
sql() { PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
db=$(valor database_name)
sql -v db="$db" <<< 'DROP DATABASE IF EXISTS :"db" WITH (FORCE);'
for schema in $(sed -n 's/^ *user_\(.*\):.*/\1/p' "$f"); do
  sql -v u="$(valor "user_$schema")" -v p="$(valor "passwd_$schema")" <<'SQL'
DROP ROLE IF EXISTS :"u";
CREATE ROLE :"u" LOGIN PASSWORD :'p';
SQL
done
sql -v db="$db" <<< 'CREATE DATABASE :"db";'
