#!/usr/bin/env bash
# Removes the queue that start-cups.sh made for WORKDIR and ends the cupsd it started, if any:
#   bash src/test/resources/cups/stop-cups.sh WORKDIR
set -uo pipefail

[ $# -eq 1 ] && [ -d "$1" ] || { echo "usage: stop-cups.sh WORKDIR" >&2; exit 1; }
work=$(cd "$1" && pwd)
[ -f "$work/queue" ] && lpadmin -x "$(cat "$work/queue")"
if [ -f "$work/cupsd.pid" ]; then
  pid=$(cat "$work/cupsd.pid")
  # true while $pid is a cupsd not yet ended (a zombie counts as ended)
  running() { [ "$(cat "/proc/$pid/comm" 2>/dev/null)" = cupsd ] && [ "$(awk '{ print $3 }' "/proc/$pid/stat" 2>/dev/null)" != Z ]; }
  running && kill -TERM "$pid"
  for i in $(seq 50); do
    running || break
    sleep 0.1
  done
  running && { echo "stop-cups: cupsd (pid $pid) did not end" >&2; exit 1; }
  rm -f "$work/cupsd.pid"
fi
exit 0
