#!/usr/bin/env bash
# Starts the local stand-ins that the program and its tests run against, each once; safe to run again:
#   MariaDB     - both databases: the internal "metro" one and the accounting system's "artixcsAll" (stubs/accounting-schema.sql)
#   S3Proxy     - the OBS object storage (S3 API), filesystem blobstore          127.0.0.1:9000
#   tinyproxy   - the HTTP proxy in front of the object storage                  127.0.0.1:8888
#   AccountingService.java - the accounting system's REST service               127.0.0.1:38054
# Data and logs go to $STUBS_DATA (default /tmp/integration-stubs).
set -euo pipefail
cd "$(dirname "$0")"
DATA=${STUBS_DATA:-/tmp/integration-stubs}
S3PROXY_VERSION=2.6.0
CONNECTOR_VERSION=9.7.0
BUCKET=$(sed -n 's/^obs.nameBucket=//p' application.properties)
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
mkdir -p "$DATA/s3/$BUCKET" "$DATA/lib"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
  for _ in $(seq 1 90); do answers "$2" && { echo "$1 answers on 127.0.0.1:$2"; return 0; }; sleep 1; done
  echo "$1 did not start, see $DATA/*.log" >&2; return 1
}

missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v tinyproxy >/dev/null || missing+=(tinyproxy)
command -v socat >/dev/null || missing+=(socat)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
S3PROXY_JAR=$DATA/lib/s3proxy-$S3PROXY_VERSION-jar-with-dependencies.jar
CONNECTOR_JAR=$DATA/lib/mysql-connector-j-$CONNECTOR_VERSION.jar
[ -f "$S3PROXY_JAR" ] || mvn -B -q -Dstyle.color=never dependency:copy -DoutputDirectory="$DATA/lib" \
  -Dartifact=org.gaul:s3proxy:$S3PROXY_VERSION:jar:jar-with-dependencies
[ -f "$CONNECTOR_JAR" ] || mvn -B -q -Dstyle.color=never dependency:copy -DoutputDirectory="$DATA/lib" \
  -Dartifact=com.mysql:mysql-connector-j:$CONNECTOR_VERSION

# MariaDB
if ! answers 3306; then
  service mariadb start >/dev/null 2>&1 || (setsid mysqld_safe --bind-address=127.0.0.1 >"$DATA/mariadb.log" 2>&1 &)
fi
wait_for MariaDB 3306
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS metro;
CREATE DATABASE IF NOT EXISTS artixcsAll;
CREATE USER IF NOT EXISTS 'netroot'@'127.0.0.1' IDENTIFIED BY 'netroot';
CREATE USER IF NOT EXISTS 'netroot'@'localhost' IDENTIFIED BY 'netroot';
GRANT ALL ON metro.* TO 'netroot'@'127.0.0.1', 'netroot'@'localhost';
GRANT ALL ON artixcsAll.* TO 'netroot'@'127.0.0.1', 'netroot'@'localhost';
SQL
mariadb artixcsAll < accounting-schema.sql

# S3Proxy
if ! answers 9000; then
  { cat s3proxy.conf; echo "jclouds.filesystem.basedir=$DATA/s3"; } > "$DATA/s3proxy.conf"
  setsid nohup "$JAVA" -jar "$S3PROXY_JAR" \
    --properties "$DATA/s3proxy.conf" >"$DATA/s3proxy.log" 2>&1 &
fi
wait_for S3Proxy 9000

# tinyproxy
answers 8888 || tinyproxy -c tinyproxy.conf
wait_for tinyproxy 8888

# Accounting REST stand-in
if ! answers 38054; then
  setsid nohup "$JAVA" -cp "$CONNECTOR_JAR" AccountingService.java \
    >"$DATA/accounting.log" 2>&1 &
fi
wait_for "Accounting service" 38054
