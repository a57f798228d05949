#!/usr/bin/env bash
# Starts the Eclipse 4.38 IDE with this plug-in, from the bundles that `mvn package` put in target/plugins.
#   ./start.sh [-data WORKSPACE] [-Dname=value ...]            the IDE (default workspace: target/workspace)
#   ./start.sh [-data WORKSPACE] -application ID [args ...]     an Eclipse application in the same bundles
#   --tests (first argument) adds the test fragment from target/test-plugins.
# Arguments -Dname=value become Java system properties (the stand-ins' settings); JAVA_OPTS is passed too.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
plugins="$here/target/plugins"
dirs=("$plugins")
if [ "${1:-}" = "--tests" ]; then
  dirs+=("$here/target/test-plugins")
  shift
fi
[ -d "$plugins" ] || { echo "no $plugins: run 'mvn -B package -DskipITs' first" >&2; exit 1; }

data="$here/target/workspace"
app=org.eclipse.ui.ide.workbench
vmargs=()
appargs=()
while [ $# -gt 0 ]; do
  case "$1" in
    -data) data=$2; shift 2 ;;
    -application) app=$2; shift 2 ;;
    -D*) vmargs+=("$1"); shift ;;
    *) appargs+=("$1"); shift ;;
  esac
done

config="$here/target/configuration"
rm -rf "$config"
mkdir -p "$config" "$data"
bundles=()
for jar in $(for d in "${dirs[@]}"; do ls "$d"/*.jar; done); do
  name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$name" in
    ""|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) bundles+=("reference:file:$jar@2:start") ;;
    org.eclipse.core.runtime) bundles+=("reference:file:$jar@start") ;;
    *) bundles+=("reference:file:$jar") ;;
  esac
done
{
  echo "eclipse.application=$app"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.configuration.cascaded=false"
  echo "eclipse.ignoreApp=false"
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
} > "$config/config.ini"

exec java ${JAVA_OPTS:-} "${vmargs[@]}" -Dosgi.framework="file:$(ls "$plugins"/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)" \
  -configuration "$config" -data "$data" -consoleLog -clean -application "$app" "${appargs[@]}"
