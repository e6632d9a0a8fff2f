#!/bin/sh
# Starts the agent on the sample node (a stand-in, see README): copies stubs/sample/node to
# target/sample-node, fills in its paths, and runs the agent there. Extra arguments go to the
# agent, e.g. -trace DEBUG or -traceconsole stdout. Build first: mvn -B -q -DskipTests package
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
run="$root/target/sample-node"
rm -rf "$run"
mkdir -p "$run/logs"
cp -R "$root/stubs/sample/node/." "$run/"
for f in "$run"/*.xml "$run"/bin/*.sh; do
    sed -i "s#@RUNDIR@#$run#g; s#@ROOT@#$root#g" "$f"
done
cd "$run"
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$root/target/classes:$root/target/lib/*" \
    com.torvevia.cad.CADmain -name node1 -bootstrapFilePath "$run/bootstrap.xml" -loggingpath "$run/logs" "$@"
