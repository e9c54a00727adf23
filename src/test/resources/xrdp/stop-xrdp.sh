#!/usr/bin/env bash
# Stops the xrdp that start-xrdp.sh started from WORKDIR (see start-xrdp.sh for the usage):
#   bash src/test/resources/xrdp/stop-xrdp.sh WORKDIR
# Sends SIGTERM, waits up to 5 s for xrdp to end, then SIGKILL. Exits 0 when no xrdp of that
# WORKDIR runs any more (also when none was running); the files in WORKDIR stay.
set -euo pipefail

[ $# -eq 1 ] || { echo "usage: stop-xrdp.sh WORKDIR" >&2; exit 1; }
[ -d "$1" ] || { echo "stop-xrdp: no folder $1" >&2; exit 0; }
work=$(cd "$1" && pwd)
pidf=$work/xrdp.pid
[ -f "$pidf" ] || { echo "stop-xrdp: no xrdp.pid in $work" >&2; exit 0; }
pid=$(cat "$pidf")

# true while $pid is the xrdp of this WORKDIR and not yet ended (a zombie counts as ended)
running() {
  [ "$(cat "/proc/$pid/comm" 2>/dev/null)" = xrdp ] || return 1
  [ "$(awk '{ print $3 }' "/proc/$pid/stat" 2>/dev/null)" != Z ] || return 1
  tr '\0' '\n' < "/proc/$pid/cmdline" 2>/dev/null | grep -qxF -- "$work/xrdp.ini"
}

if running; then
  kill -TERM "$pid" 2>/dev/null || true
  for i in $(seq 50); do
    running || break
    sleep 0.1
  done
  if running; then
    echo "stop-xrdp: xrdp (pid $pid) did not end on SIGTERM: killing it" >&2
    kill -KILL "$pid" 2>/dev/null || true
    for i in $(seq 50); do
      running || break
      sleep 0.1
    done
  fi
  if running; then
    echo "stop-xrdp: xrdp (pid $pid) still runs" >&2
    exit 1
  fi
  echo "stop-xrdp: stopped xrdp (pid $pid) of $work" >&2
fi
rm -f "$pidf"
