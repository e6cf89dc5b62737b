# Stand-in support for the scripts that run the stand-in broker and tools (broker.sh, mq.sh,
# rv.sh, jms.sh), which source this file.
#   standin_classpath <class>   prints the classpath that runs <class> (e.g. standin.mq.MqTool):
#                               target/classes and the classpath in target/classpath.txt,
#                               building the project (mvn -q -o -DskipTests package) first when
#                               either that file or the class is missing; fails if the build does
standin_classpath() {
  local root
  root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
  if [ ! -f "$root/target/classpath.txt" ] ||
     [ ! -f "$root/target/classes/${1//.//}.class" ]; then
    (cd "$root" && mvn -q -o -DskipTests package) >&2 || { echo "build failed" >&2; return 1; }
  fi
  echo "$root/target/classes:$(cat "$root/target/classpath.txt")"
}
