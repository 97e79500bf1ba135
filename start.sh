#!/usr/bin/env bash
# Starts the messenger server stand-in on a free loopback port, then MainActivity under Robolectric
# (its host here); leaves target/first-screen.png and prints the first screen's texts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -f target/server.log
java -cp "target/test-classes:$(cat target/classpath.txt)" one.voidmsg.stub.MessengerServer 0 stubs/server/vpn-config.json > target/server.log &
server=$!
trap 'kill $server' EXIT
until [ -s target/server.log ]; do sleep 0.2; done
echo "Server stand-in: $(cat target/server.log)"
mvn -q surefire:test -Dtest=RobolectricHost -Dvoidmsg.baseUrl="$(head -1 target/server.log)"
