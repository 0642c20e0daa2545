#!/usr/bin/env bash
# Stand-in for the update server. Publishes a new release into stubs/www/ (git ignores it): the
# stand-in client (stubs/client) as sanguine-client.jar, a stand-in game-files jar, a store seed
# of random bytes, and bootstrap.json naming them with their SHA-256. Then serves that folder
# with Debian's nginx (nginx-light; it answers Range requests) on 127.0.0.1:<port>, default
# 8080, in the foreground. Each run publishes a new release, with new hashes.
set -euo pipefail
port=${1:-8080}
stubs=$(cd "$(dirname "$0")" && pwd)
www=$stubs/www
base=http://127.0.0.1:$port
release=$(date +%s%N)

rm -rf "$www"
mkdir -p "$www/build/classes" "$www/build/game" "$www/build/seed"
javac --release 11 -d "$www/build/classes" "$stubs/client/Client.java"
printf 'Main-Class: Client\nImplementation-Version: %s\n' "$release" > "$www/build/manifest"
jar cfm "$www/sanguine-client.jar" "$www/build/manifest" -C "$www/build/classes" Client.class
echo "stand-in game files, release $release" > "$www/build/game/release.txt"
jar cf "$www/injected-client.jar" -C "$www/build/game" release.txt
head -c 65536 /dev/urandom > "$www/build/seed/main_file_cache.dat2"
head -c 4096 /dev/urandom > "$www/build/seed/main_file_cache.idx255"
jar cfM "$www/cache-seed.zip" -C "$www/build/seed" main_file_cache.dat2 -C "$www/build/seed" main_file_cache.idx255
rm -rf "$www/build"

sha() { sha256sum "$www/$1" | cut -d' ' -f1; }
cat > "$www/bootstrap.json" <<JSON
{
	"version": "$release",
	"clientJar": "$base/sanguine-client.jar",
	"sha256": "$(sha sanguine-client.jar)",
	"javaOpts": "-Dstandin.release=$release",
	"injectedJar": "$base/injected-client.jar",
	"injectedSha256": "$(sha injected-client.jar)",
	"cacheSeed": "$base/cache-seed.zip",
	"cacheSeedSha256": "$(sha cache-seed.zip)"
}
JSON

cat > "$www/nginx.conf" <<CONF
daemon off;
pid $www/nginx.pid;
error_log $www/error.log;
events {}
http {
	access_log $www/access.log;
	client_body_temp_path $www/tmp;
	types { application/json json; application/java-archive jar; application/zip zip; }
	server {
		listen 127.0.0.1:$port;
		root $www;
	}
}
CONF
echo "update stand-in: $base/bootstrap.json (release $release)"
exec nginx -p "$www" -c "$www/nginx.conf" -e "$www/error.log"
