#!/usr/bin/env bash
# Starts the stand-ins of this folder (standins.py) for a run of the player on this machine:
# makes the stream clip with ffmpeg, a certificate for the https hosts the player names and a
# trust store holding it, a hosts file pointing those hosts here, then serves the provider on
# port ${PORT:-8080}, https on 443 and http on 80 (as root). Files go to stubs/work/.
# The JVM options for the player are written to stubs/work/jvm.options.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"; mkdir -p "$work"
port=${PORT:-8080}
hosts="server.example tmdb-proxy.example epgshare01.online i.mjh.nz iptv-org.github.io image.tmdb.org api.opensubtitles.com api.subdl.com dl.subdl.com"
if [ ! -s "$work/clip.ts" ]; then
  ffmpeg -loglevel error -y -f lavfi -i testsrc=size=640x360:rate=25 -f lavfi -i sine=frequency=440 -t 10 \
    -c:v libx264 -g 25 -pix_fmt yuv420p -c:a aac -f mpegts "$work/clip.ts"
  ffmpeg -loglevel error -y -i "$work/clip.ts" -c copy -movflags +faststart "$work/clip.mp4"
fi
if [ ! -s "$work/trust.jks" ]; then
  san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=standins" -addext "subjectAltName=${san%,}" \
    -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias standins -file "$work/cert.pem" -keystore "$work/trust.jks" -storepass changeit >/dev/null
fi
echo "127.0.0.1 $hosts" > "$work/hosts"
echo "-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.jks -Djavax.net.ssl.trustStorePassword=changeit" > "$work/jvm.options"
cat <<EOT
Stand-ins at http://127.0.0.1:$port
  Xtream: server http://127.0.0.1:$port  user demo  password demo
  M3U:    http://127.0.0.1:$port/playlist.m3u
  Portal: http://127.0.0.1:$port  MAC 00:1A:79:12:34:56
EOT
STANDINS_DIR="$work" exec python3 "$here/standins.py" --port "$port" --http-port 80 --tls-port 443 \
  --cert "$work/cert.pem" --key "$work/key.pem"
