#!/usr/bin/env bash
# Does the host's part for each analyser (the host is the scanning agent that loads these analysers).
# Run after the build (see README):
#   example/run.sh java APP_CLASSES_DIR OUTPUT_DIR rough|deep JAR VULNERABILITY ELEMENT...
#   example/run.sh js APP_DIR VULNERABLE_FILE... -- NAME@VERSION...
#   example/run.sh python PROJECT_DIR ENTRY_FILE
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$here")
if [ ! -f "$root/target/classpath.txt" ]; then
  (cd "$root" && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
fi
cp="$root/target/classes:$(cat "$root/target/classpath.txt")"
mkdir -p "$root/target/example"
javac -nowarn -d "$root/target/example" -cp "$cp" "$here"/*.java
mode=${1:-}
shift || true
case "$mode" in
  java) main=JavaExample ;;
  js) main=JsExample ;;
  python) main=PythonExample ;;
  *) echo "usage: example/run.sh java|js|python ARGS... (see README)" >&2; exit 2 ;;
esac
# the java analysis's output folder is made first, so that it is taken from the caller's folder too
if [ "$mode" = java ] && [ $# -ge 2 ]; then mkdir -p "$2"; fi
args=()
for a in "$@"; do
  if [ -e "$a" ]; then args+=("$(realpath "$a")"); else args+=("$a"); fi
done
# PythonAnalysis reads ../python, so the analysers run one folder below the root
cd "$here"
exec java -cp "$root/target/example:$cp" "$main" ${args[@]+"${args[@]}"}
