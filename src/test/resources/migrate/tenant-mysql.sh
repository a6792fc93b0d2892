#!/usr/bin/env bash
# Stand-in for a tenant's MySQL container (service all-product-mysql): these machines run no
# containers, so a second MariaDB, bound to the loopback address(es) the Docker stand-in gives that
# container, listens on port 3306 there, root with the container's root password. The tests in
# src/test/java/.../migrate and MysqlDumpReplayTest start it here and stop it when they end.
#   tenant-mysql.sh start DIR ADDRESS[,ADDRESS...] PASSWORD
#   tenant-mysql.sh stop DIR
set -eu
dir=$(realpath -m "$2")
case $1 in
start)
  rm -rf "$dir" && mkdir -p "$dir"
  mariadb-install-db --no-defaults --datadir="$dir/data" --user=root --skip-test-db >"$dir/install.log" 2>&1
  mariadbd --no-defaults --datadir="$dir/data" --bind-address="$3" --port=3306 --socket="$dir/sock" \
    --pid-file="$dir/pid" --user=root --skip-name-resolve --log-error="$dir/error.log" </dev/null >/dev/null 2>&1 &
  for _ in $(seq 1 60); do
    mariadb --no-defaults -S "$dir/sock" -uroot -e 'SELECT 1' >/dev/null 2>&1 && break
    sleep 0.5
  done
  mariadb --no-defaults -S "$dir/sock" -uroot -e \
    "CREATE USER 'root'@'%' IDENTIFIED BY '$4'; GRANT ALL ON *.* TO 'root'@'%' WITH GRANT OPTION;"
  ;;
stop)
  if [ -f "$dir/pid" ]; then
    pid=$(cat "$dir/pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -rf "$dir"
  ;;
esac
