#!/bin/sh
# Starts the director core (the print server) with this folder as its working and program-data
# directory; ServiceControl runs this file. Needs a build first: mvn package leaves director.jar
# here, which runs when present (ServiceControl installs upgrades as director.jar), else the
# classes of target/classes; the dependencies' class path is written once to
# target/classpath.txt by the Maven dependency plugin.
cd "$(dirname "$0")" || exit 1
if [ ! -s target/classpath.txt ]; then
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 1
fi
classes=target/classes
[ -f director.jar ] && classes=director.jar
exec java -Dvm.name=DirectorCore -Dworking.directory.path="$(pwd)" \
  -cp "$classes:$(cat target/classpath.txt)" com.sollavik.focus.director.StartDirector "$@"
