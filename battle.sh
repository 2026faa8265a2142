#!/usr/bin/env bash
# Starts a headless Robocode 1.9.4.7 battle, security manager on, and prints every robot's
# console output and the results. Usage: ./battle.sh [ROUNDS [ROBOT...]]
set -euo pipefail
cd "$(dirname "$0")"
rounds=${1:-10}; shift || true
[ $# -gt 0 ] || set -- 'velmetra.JKHydra*' sample.SpinBot
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED -Djava.security.manager=allow \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" xk.hydra.Battles "$rounds" "$@"
