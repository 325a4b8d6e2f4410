#!/usr/bin/env bash
# Starts ClamAV's clamd (Debian package clamav-daemon) for 001_brivoTra's virus scan
# (virus.scanner.enable, virus.scanner.connect.host/.port): on 127.0.0.1:3310 over TCP.
# Not a stand-in: the real clamd. Its signature database can't be downloaded here, so this script
# makes a small one itself: the MD5 hash signature of the EICAR anti-virus test file, which clamd
# then reports as "Brivo.Test.EICAR" (one signature, so clamd starts in about a second).
#
# Run: bash stubs/clamav/start.sh        (needs: apt-get install -y clamav-daemon)
# Settings (environment): CLAMD_PORT (default 3310), CLAMD_DIR (default stubs/clamav/target: database,
# configuration, log and pid file). clamd goes to the background; stop it with kill $(cat "$CLAMD_DIR/clamd.pid").
set -euo pipefail
port="${CLAMD_PORT:-3310}"
dir="${CLAMD_DIR:-$(dirname "$0")/target}"
dir="$(mkdir -p "$dir/db" && cd "$dir" && pwd)"

# The EICAR test file: 68 printable characters, written here in two halves
eicar='X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-'
eicar+='STANDARD-ANTIVIRUS-TEST-FILE!$H+H*'
printf '%s:%s:Brivo.Test.EICAR\n' "$(printf '%s' "$eicar" | md5sum | cut -d' ' -f1)" "${#eicar}" > "$dir/db/brivo.hdb"

cat > "$dir/clamd.conf" <<CONF
DatabaseDirectory $dir/db
TCPSocket $port
TCPAddr 127.0.0.1
PidFile $dir/clamd.pid
LogFile $dir/clamd.log
LogTime yes
Foreground no
StreamMaxLength 200M
MaxFileSize 200M
MaxScanSize 400M
CONF

clamd --config-file="$dir/clamd.conf"
for i in $(seq 1 60); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "clamd listening on 127.0.0.1:$port"
        exit 0
    fi
    sleep 1
done
echo "clamd did not start; see $dir/clamd.log" >&2
exit 1
