#!/usr/bin/env bash
# Starts Debian's CUPS as the system's print service of the tests, with a default queue that
# writes what it receives to a file.
#
# Usage, as root (run it with bash: the executable bit may be lost when resources are copied):
#   bash src/test/resources/cups/start-cups.sh WORKDIR
#   bash src/test/resources/cups/stop-cups.sh WORKDIR
# The queue, named in WORKDIR/queue, is made the default and writes each job to WORKDIR/out.ps
# as PostScript through CUPS's generic PostScript driver (a raw queue writes nothing to a file
# here). cups and cups-bsd (lpr, which the JDK spools through) are installed with apt-get when
# missing, without starting the packaged service, and FileDevice Yes is set in
# /etc/cups/cups-files.conf. A cupsd that runs already is used; else one is started here, its pid
# in WORKDIR/cupsd.pid, and stop-cups.sh ends it. Exits 0 once the queue takes jobs.
set -euo pipefail

say() { echo "start-cups: $*" >&2; }
die() { say "$*"; exit 1; }

[ $# -eq 1 ] || die "usage: start-cups.sh WORKDIR"
[ "$(id -u)" = 0 ] || die "must run as root (apt-get, cupsd, lpadmin)"
mkdir -p "$1"
work=$(cd "$1" && pwd)

if [ ! -x /usr/sbin/cupsd ] || ! command -v lpr >/dev/null 2>&1; then
  say "installing cups cups-bsd"
  export DEBIAN_FRONTEND=noninteractive
  policy=/usr/sbin/policy-rc.d
  if [ ! -e "$policy" ]; then
    trap 'rm -f "$policy"' EXIT
    printf '#!/bin/sh\nexit 101\n' > "$policy"
    chmod 755 "$policy"
  fi
  {
    if ! ls /var/lib/apt/lists/*_Packages >/dev/null 2>&1; then apt-get update -q; fi
    apt-get install -y -q --no-install-recommends cups cups-bsd \
      || { apt-get update -q && apt-get install -y -q --no-install-recommends cups cups-bsd; }
  } >&2 || die "apt-get install cups cups-bsd failed"
fi

running() { lpstat -r 2>/dev/null | grep -q 'is running'; }
conf=/etc/cups/cups-files.conf
if ! grep -q '^FileDevice Yes' "$conf"; then
  running && die "cupsd runs without FileDevice Yes in $conf: set it and restart cupsd"
  echo 'FileDevice Yes' >> "$conf"
fi
if ! running; then
  /usr/sbin/cupsd -f < /dev/null > "$work/cupsd.out" 2>&1 &
  echo $! > "$work/cupsd.pid"
  for i in $(seq 100); do
    running && break
    kill -0 "$(cat "$work/cupsd.pid")" 2>/dev/null || die "cupsd ended: $(cat "$work/cupsd.out")"
    sleep 0.1
  done
  running || die "cupsd did not start"
fi

queue=test-$(basename "$work" | tr -c 'A-Za-z0-9_\n-' _)
lpadmin -p "$queue" -E -v "file://$work/out.ps" -m drv:///sample.drv/generic.ppd 2>/dev/null \
  || die "lpadmin could not make the queue $queue"
lpadmin -d "$queue"
echo "$queue" > "$work/queue"
say "default queue $queue into $work/out.ps"
