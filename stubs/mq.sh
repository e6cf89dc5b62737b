#!/usr/bin/env bash
# Stand-in tool for MQ queues on the stand-in broker (class standin.mq.MqTool), in place of
# the MQ commands a queue manager would have:
#   stubs/mq.sh define <queue>           make the queue (an MQ link opens only defined queues)
#   stubs/mq.sh put <queue> <text>       put a persistent MQSTR message (UTF-8)
#   stubs/mq.sh putbytes <queue> <hex>   put a persistent message in the blank format
#   stubs/mq.sh get <queue>              remove the next message, print its MQMD fields and body
#   stubs/mq.sh browse <queue>           print every message, removing none
#   stubs/mq.sh depth <queue>            print the number of messages
# The broker is 127.0.0.1 at the port of $STANDIN_BROKER_PORT (default 61616).
# Runs target/classes with the classpath in target/classpath.txt, building the project
# (mvn -q -o -DskipTests package) when either is missing.
set -u
. "$(dirname "$0")/classpath.sh"
cp="$(standin_classpath standin.mq.MqTool)" || exit 1
exec java -cp "$cp" standin.mq.MqTool "$@"
