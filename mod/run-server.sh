#!/usr/bin/env bash
# Builds mc3 and its stand-ins, then starts the stand-in server with mc3 loaded (console on stdin, `stop` ends it).
# Run folder: mod/run, or the folder given as MC3_RUN_DIR. Arguments are passed to the server.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -f ../pom.xml -Pserver -pl mod -am package -DskipTests
run_dir=${MC3_RUN_DIR:-run}
mkdir -p "$run_dir"
cp="$PWD/target/classes:$(cat target/server-classpath.txt)"
cd "$run_dir"
exec java -cp "$cp" net.fabricmc.loader.impl.launch.Mc3Launcher "$@"
