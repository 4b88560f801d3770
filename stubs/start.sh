#!/usr/bin/env bash
# Brings up what the service needs on this machine and returns when all of it answers; safe to run twice:
# MariaDB with ROW binlog (Debian's package, installed when missing), the Redis stand-in with vector
# search (RedisStub.java) and the Ark embedding stand-in (ArkStub.java). Logs go to stubs/target/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
DB_DIR=${DB_DIR:-/var/tmp/redisearch-mariadb}
REDIS_STUB_PORT=${REDIS_STUB_PORT:-6379}
ARK_STUB_PORT=${ARK_STUB_PORT:-8765}
export REDIS_STUB_PORT ARK_STUB_PORT

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
db_up() { mariadb-admin --socket="$DB_DIR/mysqld.sock" ping >/dev/null 2>&1; }
wait_for() { # $1: name, $2: check
  for _ in $(seq 120); do eval "$2" && return 0; sleep 1; done
  echo "$1 did not answer; see stubs/target/" >&2; exit 1
}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java # a JDK 21 or later

if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
  service mariadb stop >/dev/null 2>&1 || true # this script runs its own, with ROW binlog
fi
if ! db_up; then
  [ -d "$DB_DIR/mysql" ] || mariadb-install-db --user=root --datadir="$DB_DIR" >target/mariadb-install.log 2>&1
  nohup mariadbd --user=root --datadir="$DB_DIR" --socket="$DB_DIR/mysqld.sock" --pid-file="$DB_DIR/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --server-id=1 --log-bin="$DB_DIR/binlog" --binlog-format=ROW \
    >target/mariadb.log 2>&1 &
  wait_for MariaDB db_up
fi
mariadb --socket="$DB_DIR/mysqld.sock" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS redisearch DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'redisearch'@'127.0.0.1' IDENTIFIED BY 'redisearch';
CREATE USER IF NOT EXISTS 'redisearch'@'localhost' IDENTIFIED BY 'redisearch';
GRANT ALL ON redisearch.* TO 'redisearch'@'127.0.0.1', 'redisearch'@'localhost';
GRANT REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'redisearch'@'127.0.0.1', 'redisearch'@'localhost';
SQL

if ! up "$REDIS_STUB_PORT"; then
  nohup "$JAVA" RedisStub.java >target/redis-stub.log 2>&1 &
  wait_for "Redis stand-in" "up $REDIS_STUB_PORT"
fi
if ! up "$ARK_STUB_PORT"; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath >target/ark-stub-build.log 2>&1
  nohup "$JAVA" -cp "$(cat target/classpath)" ArkStub.java >target/ark-stub.log 2>&1 &
  wait_for "Ark stand-in" "up $ARK_STUB_PORT"
fi
echo "MariaDB on 3306, Redis stand-in on $REDIS_STUB_PORT, Ark stand-in on $ARK_STUB_PORT: all up"
