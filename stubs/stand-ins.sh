#!/usr/bin/env bash
# Stand-ins for the servers this machine can't reach (named in the README). Nothing here leaves 127.0.0.1.
#   - coturn (Debian's real STUN/TURN server) on UDP+TCP 127.0.0.1:3478 and :19302: the STUN/TURN nodes,
#     the NAT test's STUN servers and the TCP targets.
#   - python3 -m http.server on 127.0.0.1:18080 serving stubs/www/: catalog.json for the "catalog_url"
#     setting and big.bin (made here, not committed) for the download-URL setting.
#   - stubs/hosts maps the host names that the code names to 127.0.0.1; the pom hands it to the JVM
#     (-Djdk.net.hosts.file) in the tests and in the start run.
# Usage: stubs/stand-ins.sh start | stop | run COMMAND...   (run: start, run COMMAND, stop, exit with its code)
set -u
here=$(cd "$(dirname "$0")" && pwd)
state="$here/.run"
HTTP_PORT=18080

start() {
  mkdir -p "$state"
  if ! command -v turnserver >/dev/null; then
    apt-get update -qq && apt-get install -y -qq coturn >/dev/null || return 1
  fi
  [ -s "$here/www/big.bin" ] || head -c $((64 * 1024 * 1024)) /dev/zero > "$here/www/big.bin"
  stop
  for port in 3478 19302; do
    turnserver -n -S -L 127.0.0.1 -p "$port" --alt-listening-port $((port + 1)) --no-tls --no-dtls --no-cli \
      --pidfile "$state/turnserver-$port.pid" --log-file stdout >"$state/turnserver-$port.log" 2>&1 &
    echo $! > "$state/coturn-$port.pid"
  done
  python3 -m http.server "$HTTP_PORT" --bind 127.0.0.1 --directory "$here/www" >"$state/http.log" 2>&1 &
  echo $! > "$state/http.pid"
  # ready once every TCP port accepts a connection
  for port in 3478 19302 "$HTTP_PORT"; do
    for _ in $(seq 50); do
      (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
      sleep 0.2
    done
  done
  echo "stand-ins up: coturn 127.0.0.1:3478 and :19302, http://127.0.0.1:$HTTP_PORT/"
}

stop() {
  for f in "$state"/coturn-*.pid "$state"/http.pid; do
    [ -f "$f" ] || continue
    kill "$(cat "$f")" 2>/dev/null
    rm -f "$f"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run)
    shift
    start || exit 1
    "$@"; rc=$?
    stop
    exit $rc ;;
  *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
