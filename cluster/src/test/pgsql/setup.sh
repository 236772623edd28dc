#!/bin/sh
# The installer's part of PostgreSQL for the cluster controller, for tries and for the tests.
# Makes <base>/bin/postgres, pg_ctl and pg_basebackup, which run Debian's PostgreSQL 15 as the
# postgres user when started as root, and the first node's data directory <base>/node0/data:
# the workgroup database with its heartbeat row, and the admin user with replication access.
# The second node, <base>/node1, gets its data by a base backup from the primary.
# Usage: setup.sh <base dir> <admin user> <admin password> <port used while setting up>
set -e
base=$1 user=$2 password=$3 port=$4
pgbin=/usr/lib/postgresql/15/bin
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p "$base/bin" "$base/node0" "$base/node1"
for tool in postgres pg_ctl pg_basebackup; do
  cat > "$base/bin/$tool" <<WRAPPER
#!/bin/sh
if [ "\$(id -u)" = 0 ]; then exec runuser -u postgres -- $pgbin/$tool "\$@"; fi
exec $pgbin/$tool "\$@"
WRAPPER
  chmod 755 "$base/bin/$tool"
done
chmod 755 "$base"
if [ "$(id -u)" = 0 ]; then chown postgres "$base/node0" "$base/node1"; fi

echo "$password" > "$base/node0/pwfile"
chmod 644 "$base/node0/pwfile"
as_postgres $pgbin/initdb -D "$base/node0/data" -U "$user" --pwfile="$base/node0/pwfile" -A scram-sha-256 > /dev/null
rm "$base/node0/pwfile"
cat >> "$base/node0/data/postgresql.conf" <<CONF
listen_addresses = '*'
unix_socket_directories = '/tmp'
CONF
cat >> "$base/node0/data/pg_hba.conf" <<HBA
host all all 127.0.0.0/8 scram-sha-256
host replication $user 127.0.0.0/8 scram-sha-256
HBA

as_postgres $pgbin/pg_ctl -D "$base/node0/data" -o "-p $port" -l "$base/node0/setup.log" -w start > /dev/null
export PGPASSWORD="$password"
psql -h 127.0.0.1 -p "$port" -U "$user" -d postgres -qc "create database workgroup"
psql -h 127.0.0.1 -p "$port" -U "$user" -d workgroup -qc \
  "create table postgres_heartbeat (id integer primary key, last_update timestamptz); insert into postgres_heartbeat values (1, current_timestamp)"
as_postgres $pgbin/pg_ctl -D "$base/node0/data" -m fast -w stop > /dev/null
