#!/bin/sh
# Stops the stand-ins started by start.sh: the process named in run/standins.pid.
cd "$(dirname "$0")"
if [ ! -f run/standins.pid ]; then
    echo "no stand-ins pid file"
    exit 0
fi
pid=$(cat run/standins.pid)
if kill "$pid" 2>/dev/null; then
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    echo "stopped stand-ins (pid $pid)"
else
    echo "stand-ins were not running"
fi
rm -f run/standins.pid
