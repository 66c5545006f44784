#!/bin/sh
# Starts the stand-ins for the app's https hosts (standins.py) in the background on
# 127.0.0.1:443. On first use it makes, under stubs/run/: a self-signed certificate for every
# stand-in name (standins.pem for Python, standins.crt for curl --cacert), the JVM trust store
# truststore.p12 (password "stand-in") and the JVM hosts file hosts. Running it again while a
# stand-in answers on 443 changes nothing. Stop with stop.sh.
set -eu
cd "$(dirname "$0")"
NAMES="account-service.example shop.vendor.example
panel.example legacy-a.example legacy-b.example sub.example updates.example
www.gstatic.com cp.cloudflare.com www.yandex.ru
www.youtube.com www.google.com www.instagram.com web.telegram.org www.tiktok.com
de.vpn.example nl.vpn.example fi.vpn.example us.vpn.example"

answers() {
    python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1).close()' 2>/dev/null
}

if answers; then
    echo "stand-ins already answer on 127.0.0.1:443"
    exit 0
fi

mkdir -p run/panel run/updates
if [ ! -s run/standins.pem ] || [ ! -s run/standins.crt ] || [ ! -s run/truststore.p12 ]; then
    rm -f run/standins.p12 run/standins.pem run/standins.crt run/truststore.p12
    san=$(printf 'dns:%s,' $NAMES)
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=DED VPN stand-ins" -ext "SAN=${san%,}" \
        -storetype PKCS12 -keystore run/standins.p12 -storepass stand-in -keypass stand-in
    keytool -exportcert -rfc -alias stand-in -keystore run/standins.p12 -storepass stand-in \
        -file run/standins.crt
    openssl pkcs12 -in run/standins.p12 -passin pass:stand-in -nodes -out run/standins.pem
    keytool -importcert -noprompt -alias stand-in -file run/standins.crt \
        -storetype PKCS12 -keystore run/truststore.p12 -storepass stand-in
fi
for name in $NAMES; do echo "127.0.0.1 $name"; done > run/hosts

nohup python3 standins.py run/standins.pem > run/standins.log 2>&1 &
echo $! > run/standins.pid
for _ in $(seq 50); do
    if answers; then
        echo "stand-ins started (pid $(cat run/standins.pid)), log: stubs/run/standins.log"
        exit 0
    fi
    sleep 0.2
done
echo "stand-ins did not start, see stubs/run/standins.log" >&2
exit 1
