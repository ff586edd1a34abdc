#!/usr/bin/env bash
# ./run.sh test             builds the plug-in, the stand-ins in stubs/ and the IDE, and runs the tests
# ./run.sh start WORKSPACE  starts that IDE on WORKSPACE with the example courseware in its install folder
set -eu
cd "$(dirname "$0")"
mvn=$HOME/.cache/maven/apache-maven-3.9.11/bin/mvn
[ -x "$mvn" ] || (cd /tmp && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack -Dmdep.overWriteReleases=true \
	-Dartifact=org.apache.maven:apache-maven:3.9.11:tar.gz:bin -DoutputDirectory="$HOME/.cache/maven")
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
case "${1:-}" in
test)
	xvfb-run -a "$mvn" clean verify ;;
start)
	ide=product/target/products/com.velrerix.training.ide/linux/gtk/$(uname -m)
	[ -d "$ide" ] || "$mvn" -q verify -DskipTests
	cp -r example/. "$ide/"
	exec "$JAVA_HOME/bin/java" -jar "$ide"/plugins/org.eclipse.equinox.launcher_*.jar -data "$2" -consoleLog ;;
*)
	echo "usage: $0 test | start WORKSPACE" >&2; exit 2 ;;
esac
