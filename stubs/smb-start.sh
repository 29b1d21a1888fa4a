#!/usr/bin/env bash
# Stand-in for the LAN file server: starts Debian's samba (smbd) with stubs/smb.conf on
# 127.0.0.1, share smb://127.0.0.1/ved/, user ved, password vedpass (and ved2, password p@ss/w:d,
# which may list the shares). Installs nothing: samba
# (and iputils-ping for Share.ping) must be installed. Run as root. Stop: kill "$(cat /tmp/ved-smb/run/smbd.pid)".
set -euo pipefail
conf="$(cd "$(dirname "$0")" && pwd)/smb.conf"
mkdir -p /tmp/ved-smb/{private,lock,state,cache,run,ncalrpc,share}
chmod 777 /tmp/ved-smb/share
id ved >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin ved
printf 'vedpass\nvedpass\n' | smbpasswd -c "$conf" -s -a ved >/dev/null
id ved2 >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin ved2
printf 'p@ss/w:d\np@ss/w:d\n' | smbpasswd -c "$conf" -s -a ved2 >/dev/null
if [ -f /tmp/ved-smb/run/smbd.pid ] && kill -0 "$(cat /tmp/ved-smb/run/smbd.pid)" 2>/dev/null; then
  exit 0
fi
smbd -D -s "$conf"
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start; see /tmp/ved-smb/log.smbd" >&2; exit 1
