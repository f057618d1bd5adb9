#!/usr/bin/env bash
# Builds Prison and starts a Spigot 1.8.8 server in server/ with the plugin in it.
set -e
cd "$(dirname "$0")"
mvn -q -B package
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=com.github.azbh111:spigot-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins
cp target/prison-1.0.jar server/plugins/
cd server
exec java -cp spigot-1.8.8-R.jar org.bukkit.craftbukkit.Main
