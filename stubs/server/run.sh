#!/bin/sh
# Runs a main class of the build on its runtime class path (without android-all: a desktop JVM has
# no Android, so the Lucas client keeps its trust store as JKS). Examples, from the project folder:
#   stubs/server/run.sh server.CStubServer stubs/server/example/stub.properties 8443,8445,443 c3dserver,appserver
#   stubs/server/run.sh -Djdk.net.hosts.file=stubs/server/hosts cct.lucas.client.LucasClientTestV1
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
mvn -B -q -o -f "$root/pom.xml" compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$root/target/runtime.cp" >/dev/null
exec java -cp "$root/target/classes:$(cat "$root/target/runtime.cp")" "$@"
