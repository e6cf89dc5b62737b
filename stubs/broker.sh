#!/usr/bin/env bash
# Stand-in for the MQ queue manager and the Rendezvous daemon: starts and stops the ActiveMQ
# broker (class standin.broker.StandinBroker) that the stand-in MQ, MQ JMS, Rendezvous and
# database JMS classes talk to.
#   stubs/broker.sh start    start it in the background (pid in target/broker.pid, output in
#                            target/broker.log) and wait until its port answers; if it already
#                            runs, say so and do nothing
#   stubs/broker.sh stop     stop it (messages stay in its store)
# Settings: STANDIN_BROKER_PORT (default 61616; the broker listens on 127.0.0.1),
# STANDIN_BROKER_DATA (default target/broker-data: its KahaDB store, which keeps persistent
# messages across restarts).
# Runs target/classes with the classpath in target/classpath.txt, building the project
# (mvn -q -o -DskipTests package) when either is missing.
set -u
. "$(dirname "$0")/classpath.sh"
root="$(cd "$(dirname "$0")/.." && pwd)"
port="${STANDIN_BROKER_PORT:-61616}"
data="${STANDIN_BROKER_DATA:-$root/target/broker-data}"
pidfile="$root/target/broker.pid"
logfile="$root/target/broker.log"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
running() {  # the pid in the pid file is a live process (not one that has just died)
  [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null &&
    [ "$(ps -o stat= -p "$(cat "$pidfile")" | cut -c1)" != "Z" ]
}

case "${1:-}" in
  start)
    if running; then
      echo "broker already running (pid $(cat "$pidfile")) on 127.0.0.1:$port"
      exit 0
    fi
    if answers; then
      echo "a broker already answers on 127.0.0.1:$port (not started by this script)"
      exit 0
    fi
    cp="$(standin_classpath standin.broker.StandinBroker)" || exit 1
    mkdir -p "$root/target"
    nohup java -cp "$cp" -Dstandin.broker.port="$port" -Dstandin.broker.data="$data" \
      standin.broker.StandinBroker >"$logfile" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 1 120); do
      if answers; then
        echo "broker started (pid $(cat "$pidfile")) on 127.0.0.1:$port, data in $data"
        exit 0
      fi
      if ! running; then break; fi
      sleep 0.5
    done
    echo "broker did not start; see $logfile:" >&2
    tail -n 20 "$logfile" >&2
    if running; then kill "$(cat "$pidfile")"; fi
    rm -f "$pidfile"
    exit 1
    ;;
  stop)
    if ! running; then
      echo "broker not running"
      rm -f "$pidfile"
      exit 0
    fi
    pid="$(cat "$pidfile")"
    kill "$pid"
    for _ in $(seq 1 60); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.5
    done
    if kill -0 "$pid" 2>/dev/null; then
      echo "broker (pid $pid) did not stop" >&2
      exit 1
    fi
    rm -f "$pidfile"
    echo "broker stopped"
    ;;
  *)
    echo "usage: stubs/broker.sh start|stop" >&2
    exit 2
    ;;
esac
