#!/usr/bin/env bash
# For developers: compiles the given Java files with javac against the build's class path, with
# the whole tree (src/main/java, stubs, R) as source path, into a folder of one's own, so that a
# part can be checked while other parts are still being written. Run `mvn -B test` once first.
# Usage: build/check.sh OUTDIR FILE...
set -uo pipefail
cd "$(dirname "$0")/.."
out=$1; shift
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
mkdir -p "$out"
javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 -d "$out" \
  -cp "$(cat target/classpath.txt):target/classes" \
  -sourcepath src/main/java:stubs:target/generated-sources/r "$@"
