#!/usr/bin/env bash
# Starts the app as a user would: the stand-in content server on the sample content in
# stubs/content, then the launcher's activity under Robolectric (the StartApp runner, Maven
# profile "start"). Prints the texts of each screen; the window image goes to target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/ContentServer.java stubs/content 8765 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 2
mvn -B -Pstart test
