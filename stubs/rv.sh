#!/usr/bin/env bash
# Stand-in tool for Rendezvous subjects over the stand-in broker (class standin.rv.RvTool):
#   stubs/rv.sh [-daemon tcp:<host>:<port>] publish [-reply <subject>] \
#               <subject> <name>[:<type>[:<id>]]=<value> ...
#   stubs/rv.sh [-daemon tcp:<host>:<port>] listen <subject>
# Without -daemon the broker is 127.0.0.1 at the port of $STANDIN_BROKER_PORT (default 61616).
# Runs target/classes with the classpath in target/classpath.txt, building the project
# (mvn -q -o -DskipTests package) when either is missing.
set -u
. "$(dirname "$0")/classpath.sh"
cp="$(standin_classpath standin.rv.RvTool)" || exit 1
exec java -cp "$cp" standin.rv.RvTool "$@"
