#!/usr/bin/env bash
# Stand-in tool for JMS on the database's queues and MQ JMS (class standin.jms.JmsTool), in place
# of a JMS client of the database and MQ JMS administration: both kinds of queue and topic are
# destinations of the stand-in broker.
#   stubs/jms.sh send <dest> <text> [options]       send a TextMessage
#   stubs/jms.sh sendbytes <dest> <hex> [options]   send a BytesMessage
#       options: -priority n (0-9, default 4), -nonpersistent (default persistent),
#                -prop name=value (a string property; repeatable)
#   stubs/jms.sh receive queue:NAME                 take the next message, print its priority,
#   stubs/jms.sh receive topic:NAME -sub S            delivery mode, properties and body
#   stubs/jms.sh browse queue:NAME                  print every message, taking none
#   stubs/jms.sh browse topic:NAME -sub S
#   stubs/jms.sh subscribe topic:NAME -sub S        make the durable subscriber S of the topic
#   stubs/jms.sh unsubscribe -sub S                 remove it
# <dest> is queue:NAME or topic:NAME; a queue or topic of the database is named SCHEMA.NAME in
# upper case (the tool does not check its payload type). The agent's durable subscribers are
# MGW_<subscriber id>. The broker is 127.0.0.1 at the port of $STANDIN_BROKER_PORT (default
# 61616).
# Runs target/classes with the classpath in target/classpath.txt, building the project
# (mvn -q -o -DskipTests package) when either is missing.
set -u
. "$(dirname "$0")/classpath.sh"
cp="$(standin_classpath standin.jms.JmsTool)" || exit 1
exec java -cp "$cp" standin.jms.JmsTool "$@"
