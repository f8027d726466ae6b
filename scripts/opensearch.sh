#!/usr/bin/env bash
# The profiling store server: fetches OpenSearch 2.19.6 through Maven into target/, starts it
# single-node on 127.0.0.1 and stops the very process it started.
#   scripts/opensearch.sh start | stop | run COMMAND...   (run: start, COMMAND, stop)
# The port comes from OPENSEARCH_PORT (default 9200). OpenSearch refuses to run as root:
# as root, it runs as the unprivileged user 'opensearch', made here when missing.
set -euo pipefail
cd "$(dirname "$0")/.."
VERSION=2.19.6
PORT="${OPENSEARCH_PORT:-9200}"
HOME_DIR="$PWD/target/opensearch-$VERSION"
RUN_DIR_FILE="$PWD/target/opensearch.run"

start() {
  if [ ! -x "$HOME_DIR/bin/opensearch" ]; then
    mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
      -Dartifact="org.opensearch.distribution.integ-test-zip:opensearch:$VERSION:zip" \
      -DoutputDirectory="$PWD/target" -Dmdep.overWriteReleases=true
  fi
  local java_home run_dir="$HOME_DIR" as=()
  java_home="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")"
  if [ "$(id -u)" = 0 ]; then
    # the checkout may sit where an unprivileged user can't reach: run a copy owned by that user
    id opensearch >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin opensearch
    run_dir="$(mktemp -d /tmp/opensearch.XXXXXX)"
    cp -a "$HOME_DIR/." "$run_dir"
    chown -R opensearch "$run_dir"
    chmod 755 "$run_dir"
    as=(runuser -u opensearch --)
  fi
  echo "$run_dir" > "$RUN_DIR_FILE"
  "${as[@]}" mkdir -p "$run_dir/tmp"
  "${as[@]}" env OPENSEARCH_JAVA_HOME="$java_home" OPENSEARCH_TMPDIR="$run_dir/tmp" OPENSEARCH_JAVA_OPTS="-Xms512m -Xmx512m" \
    "$run_dir/bin/opensearch" -d -p "$run_dir/opensearch.pid" -Ediscovery.type=single-node \
    -Enetwork.host=127.0.0.1 -Ehttp.port="$PORT" -Epath.data="$run_dir/data" -Epath.logs="$run_dir/logs"
  for _ in $(seq 1 120); do
    if curl -fs "http://127.0.0.1:$PORT/_cluster/health?wait_for_status=yellow&timeout=1s" >/dev/null; then
      echo "OpenSearch $VERSION is up on 127.0.0.1:$PORT"
      return 0
    fi
    sleep 1
  done
  echo "OpenSearch did not answer on 127.0.0.1:$PORT; see $run_dir/logs" >&2
  return 1
}

stop() {
  [ -s "$RUN_DIR_FILE" ] || return 0
  local run_dir pid
  run_dir="$(cat "$RUN_DIR_FILE")"
  if [ -s "$run_dir/opensearch.pid" ]; then
    pid="$(cat "$run_dir/opensearch.pid")"
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  fi
  [ "$run_dir" = "$HOME_DIR" ] || rm -rf "$run_dir"
  rm -f "$RUN_DIR_FILE"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run)
    shift
    start
    trap stop EXIT
    "$@"
    ;;
  *) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
