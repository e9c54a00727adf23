#!/usr/bin/env bash
# Starts Debian's xrdp on 127.0.0.1 as the RDP server of the tests, with the config template
# xrdp.ini beside this script. A client that connects gets xrdp's own login screen (drawn by
# xrdp itself; no session manager or X server is started, so logging in goes no further).
#
# Usage, as root (run it with bash: the executable bit may be lost when resources are copied):
#   bash src/test/resources/xrdp/start-xrdp.sh MODE PORT WORKDIR
#     MODE     rdp  standard RDP security (security_layer=rdp, crypt_level=high)
#              tls  TLS security (security_layer=tls) with a self-signed certificate made here
#     PORT     TCP port on 127.0.0.1; 0 picks a free one
#     WORKDIR  folder for this server's files, made if missing; one server per folder, kept
#              until it is stopped: xrdp.ini, xrdp.log (xrdp's log), xrdp.out, xrdp.pid, port,
#              rsakeys.ini (the server's RSA key for standard RDP security, made here),
#              cert.pem and key.pem (tls mode)
#   bash src/test/resources/xrdp/stop-xrdp.sh WORKDIR
# start-xrdp.sh prints the port alone on one line on stdout (all else goes to stderr), writes
# it to WORKDIR/port, and exits 0 once xrdp accepts TCP connections on it; xrdp goes on in the
# background (stdin/stdout/stderr not inherited) until stop-xrdp.sh. Non-zero exit: not started.
# Optional environment: XRDP_CRYPT_LEVEL (rdp mode: low|medium|high|fips, default high),
# XRDP_RSA_BITS (server RSA key size, 2048 or 512, default 2048), XRDP_LOG_LEVEL (default INFO).
#
# xrdp 0.9 reads its RSA key only from /etc/xrdp/rsakeys.ini: xrdp runs in a private mount
# namespace with WORKDIR/rsakeys.ini bound over that path; where no mount namespace can be made,
# the package's key is used and copied to WORKDIR/rsakeys.ini. xrdp and openssl are installed
# with apt-get when missing, without starting the packaged service.
# Clients' notes: with standard RDP security this xrdp checks the plain MAC signature and drops
# the connection on a PDU flagged SEC_SECURE_CHECKSUM (salted MAC). stop-xrdp.sh waits for open
# connections up to 5 s before it kills xrdp: close the client first.
set -euo pipefail

say() { echo "start-xrdp: $*" >&2; }
die() { say "$*"; exit 1; }

[ $# -eq 3 ] || die "usage: start-xrdp.sh rdp|tls PORT WORKDIR"
mode=$1 port=$2 work=$3
case $mode in
  rdp|tls) ;;
  *) die "MODE must be rdp or tls, not '$mode'" ;;
esac
case $port in
  ''|*[!0-9]*) die "PORT must be a number, not '$port'" ;;
esac
[ "$port" -le 65535 ] || die "PORT out of range: $port"
[ "$(id -u)" = 0 ] || die "must run as root (apt-get, mount namespace, xrdp's key)"
crypt=${XRDP_CRYPT_LEVEL:-high}
bits=${XRDP_RSA_BITS:-2048}
loglevel=${XRDP_LOG_LEVEL:-INFO}

here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
mkdir -p "$work"
work=$(cd "$work" && pwd)
case $work in
  *'|'*|*'&'*|*\\*) die "WORKDIR must not contain | & or \\: $work" ;;
esac

pidf=$work/xrdp.pid
if [ -f "$pidf" ] && kill -0 "$(cat "$pidf")" 2>/dev/null; then
  die "an xrdp already runs from $work (pid $(cat "$pidf")): stop-xrdp.sh it first"
fi
rm -f "$pidf" "$work/port"

# --- install what is missing, keeping the package's scripts from starting the service
need=()
[ -x /usr/sbin/xrdp ] && [ -x /usr/bin/xrdp-keygen ] || need+=(xrdp)
command -v openssl >/dev/null 2>&1 || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  say "installing ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  policy=/usr/sbin/policy-rc.d
  if [ ! -e "$policy" ]; then
    trap 'rm -f "$policy"' EXIT
    trap 'exit 1' INT TERM HUP
    printf '#!/bin/sh\nexit 101\n' > "$policy"
    chmod 755 "$policy"
  fi
  rc=0
  {
    if ! ls /var/lib/apt/lists/*_Packages >/dev/null 2>&1; then apt-get update -q; fi
    apt-get install -y -q --no-install-recommends "${need[@]}" \
      || { apt-get update -q && apt-get install -y -q --no-install-recommends "${need[@]}"; }
  } >&2 || rc=$?
  if [ "$(trap -p EXIT)" ]; then rm -f "$policy"; trap - EXIT INT TERM HUP; fi
  [ $rc -eq 0 ] || die "apt-get install ${need[*]} failed"
fi

# --- keys
etckey=/etc/xrdp/rsakeys.ini
if [ ! -s "$etckey" ]; then
  /usr/bin/xrdp-keygen xrdp auto >&2 || die "xrdp-keygen could not make $etckey"
fi
if unshare -m true 2>/dev/null; then
  ns=1
  rm -f "$work/rsakeys.ini"
  /usr/bin/xrdp-keygen xrdp "$work/rsakeys.ini" "$bits" >/dev/null \
    && [ -s "$work/rsakeys.ini" ] || die "xrdp-keygen could not make $work/rsakeys.ini"
else
  ns=
  say "no mount namespace here: xrdp uses $etckey (copied to $work/rsakeys.ini; XRDP_RSA_BITS unused)"
  cp "$etckey" "$work/rsakeys.ini"
fi
cert= key=
if [ "$mode" = tls ]; then
  cert=$work/cert.pem key=$work/key.pem
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,IP:127.0.0.1 \
    -keyout "$key" -out "$cert" >/dev/null 2>&1 || die "openssl could not make the certificate"
fi

# --- start
# socket inodes of what listens on TCP port $1 (any address); status 1 when nothing does
listeners() {
  local hex
  hex=$(printf ':%04X ' "$1")
  awk -v p="$hex" 'NR > 1 && $4 == "0A" && index($2 " ", p) { print $10; f = 1 } END { exit !f }' \
    /proc/net/tcp /proc/net/tcp6 2>/dev/null
}
listening() { listeners "$1" > /dev/null; }

# true when process $2 itself listens on TCP port $1
listened_by() {
  local inode
  for inode in $(listeners "$1"); do
    ls -l "/proc/$2/fd" 2>/dev/null | grep -qF "socket:[$inode]" && return 0
  done
  return 1
}

# starts xrdp on port $1; 0 once it listens, 1 if it could not start, 2 if the port was taken
start_on() {
  local p=$1 i
  sed -e "s|%%PORT%%|$p|" -e "s|%%SECURITY_LAYER%%|$mode|" -e "s|%%CRYPT_LEVEL%%|$crypt|" \
      -e "s|%%CERTIFICATE%%|$cert|" -e "s|%%KEY_FILE%%|$key|" \
      -e "s|%%LOG_FILE%%|$work/xrdp.log|" -e "s|%%LOG_LEVEL%%|$loglevel|" \
      "$here/xrdp.ini" > "$work/xrdp.ini"
  rm -f "$work/xrdp.log"
  if [ -n "$ns" ]; then
    unshare -m --propagation private sh -c \
      'mount --bind "$1" /etc/xrdp/rsakeys.ini && exec /usr/sbin/xrdp --nodaemon --config "$2"' \
      xrdp "$work/rsakeys.ini" "$work/xrdp.ini" < /dev/null > "$work/xrdp.out" 2>&1 &
  else
    /usr/sbin/xrdp --nodaemon --config "$work/xrdp.ini" < /dev/null > "$work/xrdp.out" 2>&1 &
  fi
  pid=$!
  for i in $(seq 300); do
    if ! kill -0 "$pid" 2>/dev/null; then
      wait "$pid" 2>/dev/null || true
      if grep -q 'trans_listen_address failed' "$work/xrdp.log" 2>/dev/null; then return 2; fi
      return 1
    fi
    if listened_by "$p" "$pid"; then return 0; fi
    sleep 0.1
  done
  kill "$pid" 2>/dev/null || true
  return 1
}

rc=1
if [ "$port" -ne 0 ]; then
  if listening "$port"; then die "port $port is already in use"; fi
  rc=0; start_on "$port" || rc=$?
else
  for try in $(seq 20); do
    port=$((20000 + RANDOM % 12000))
    listening "$port" && continue
    rc=0; start_on "$port" || rc=$?
    [ "$rc" -eq 2 ] || break
  done
fi
if [ "$rc" -ne 0 ]; then
  say "xrdp did not start on 127.0.0.1:$port; its log:"
  tail -n 20 "$work/xrdp.log" "$work/xrdp.out" >&2 2>/dev/null || true
  exit 1
fi
echo "$pid" > "$pidf"
echo "$port" > "$work/port"
say "xrdp $(/usr/sbin/xrdp --version 2>/dev/null | head -n 1 | awk '{print $2}') ($mode) on 127.0.0.1:$port, pid $pid, files in $work"
echo "$port"
