#!/usr/bin/env bash
# Builds the plug-in, lays out a JMeter 5.6.3 home under target/jmeter from Maven Central's JMeter
# artifacts, puts the plug-in into its lib/ext and starts JMeter's GUI. Arguments go on to JMeter
# (-t plan.jmx opens a plan).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
jar=AlibabaCloud-PTS-JMeter-Plugin-1.1.jar
cp "target/$jar" target/jmeter/lib/ext/
# The object storage stand-in's folder, and the plug-in versions it serves
root=$(realpath -m "${OSS_STUB_ROOT:-/tmp/oss-stub}")
versions="$root/jmeter-pts-testing-version"
mkdir -p "$versions/plugins"
[ -f "$versions/version.txt" ] || echo "$jar" > "$versions/version.txt"
exec java -Doss.stub.root="$root" -jar target/jmeter/bin/ApacheJMeter.jar -Jpts.plugins.folder="file:$versions/plugins/" "$@"
