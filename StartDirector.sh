#!/bin/sh
# Starts the director core (the print server) with this folder as its working and program-data
# directory; ServiceControl runs this file. Needs a build first (mvn package or mvn test), which
# puts the classes in target/classes; the dependencies' class path is written once to
# target/classpath.txt by the Maven dependency plugin.
cd "$(dirname "$0")" || exit 1
if [ ! -s target/classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 1
fi
exec java -Dvm.name=DirectorCore -Dworking.directory.path="$(pwd)" \
  -cp "target/classes:$(cat target/classpath.txt)" com.sollavik.focus.director.StartDirector "$@"
