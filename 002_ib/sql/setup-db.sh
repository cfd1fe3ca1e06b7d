#!/bin/bash
# Installs MariaDB and PostgreSQL from Debian's packages (when missing), starts them on 127.0.0.1
# (MariaDB 3306, PostgreSQL 5432) without systemd, creates database itadb with user ita/ita on both
# and loads mariadb.sql (db types 3 and 4) and postgresql.sql (db type 5) from this folder.
# Run as root. A second run only starts what is down and reloads the scripts.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive

pkgs=""
dpkg -s mariadb-server >/dev/null 2>&1 || pkgs="$pkgs mariadb-server mariadb-client"
dpkg -s postgresql >/dev/null 2>&1 || pkgs="$pkgs postgresql"
if [ -n "$pkgs" ]; then
	# Keep the package scripts from starting services: they are started below, the same way on
	# every run.
	rcd=""
	if [ ! -e /usr/sbin/policy-rc.d ]; then
		printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d && rcd=1
	fi
	apt-get update -q
	apt-get install -y -q $pkgs
	if [ -n "$rcd" ]; then rm -f /usr/sbin/policy-rc.d; fi
fi

# ---- MariaDB ----
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
	for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb-admin ping >/dev/null
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS itadb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ita'@'localhost' IDENTIFIED BY 'ita';
CREATE USER IF NOT EXISTS 'ita'@'127.0.0.1' IDENTIFIED BY 'ita';
GRANT ALL PRIVILEGES ON itadb.* TO 'ita'@'localhost';
GRANT ALL PRIVILEGES ON itadb.* TO 'ita'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mariadb -uita -pita -h127.0.0.1 -P3306 itadb < mariadb.sql
echo "MariaDB: 127.0.0.1:3306 itadb ita/ita loaded"

# ---- PostgreSQL ----
pgver=$(ls /usr/lib/postgresql | sort -V | tail -1)
[ -n "$(pg_lsclusters -h | awk -v v="$pgver" '$1==v && $2=="main"')" ] || pg_createcluster "$pgver" main >/dev/null
if ! pg_lsclusters -h | awk -v v="$pgver" '$1==v && $2=="main"' | grep -q online; then
	# Without systemd as PID 1, pg_ctlcluster starts the server directly.
	pg_ctlcluster "$pgver" main start -o "-c listen_addresses=127.0.0.1 -c port=5432"
fi
for i in $(seq 1 60); do runuser -u postgres -- psql -p 5432 -tAc 'select 1' >/dev/null 2>&1 && break; sleep 1; done
cd /tmp
runuser -u postgres -- psql -p 5432 -v ON_ERROR_STOP=1 -q <<'SQL'
SELECT 'CREATE ROLE ita LOGIN PASSWORD ''ita''' WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'ita') \gexec
SELECT 'CREATE DATABASE itadb OWNER ita' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'itadb') \gexec
SQL
cd - >/dev/null
PGPASSWORD=ita PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p 5432 -U ita -d itadb -v ON_ERROR_STOP=1 -q -f postgresql.sql
echo "PostgreSQL: 127.0.0.1:5432 itadb ita/ita loaded"
