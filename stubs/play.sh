#!/usr/bin/env bash
# Starts the stand-ins (run.sh) and then the player against them, with Debian's libVLC, the DPAPI
# stand-in, a data folder of its own (stubs/work/data) and the hosts file and trust store that
# point the hosts the code names at this machine. Needs root for ports 80 and 443.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/.."
bash "$here/run.sh" > "$here/work.log" 2>&1 &
trap 'kill $! 2>/dev/null || true' EXIT
for _ in $(seq 60); do grep -q "standins on port" "$here/work.log" 2>/dev/null && break; sleep 1; done
grep -v "^standins on port" "$here/work.log"
vlc="/usr/lib/$(gcc -print-multiarch 2>/dev/null || echo x86_64-linux-gnu)"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile="$here/work/cp.txt" -Dmdep.includeScope=test
# shellcheck disable=SC2046
java $(cat "$here/work/jvm.options") -Dflex.seal=stubs.SealStandIn -Dflex.vlc.dir="$vlc" -Dflex.data.dir="$here/work/data" \
  -cp "target/classes:target/test-classes:$(cat "$here/work/cp.txt")" org.jallero.desktop.MainKt
