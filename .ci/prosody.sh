#!/bin/bash
# XMPP server for messaging: installs Debian's prosody when missing, puts the config of .ci/prosody into its
# own folder, starts it (again, if it runs), and registers the RTU stand-in's accounts (stubs/rtustub/rtu_data.xml:
# login and password) on the SIP server's host.
set -e
cd "$(dirname "$0")"
DIR=/var/lib/rtu-prosody
# the pid file may be left from an earlier machine state, its number now another process's
running() { [ -f $DIR/prosody.pid ] && grep -qs prosody /proc/"$(cat $DIR/prosody.pid)"/cmdline; }
if ! command -v prosody >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
fi
export PROSODY_CONFIG=$DIR/prosody.cfg.lua
mkdir -p $DIR/data $DIR/certs
# a server left running (by an earlier run or session) stops: this run's own starts with the config of .ci/prosody
running && kill "$(cat $DIR/prosody.pid)" && sleep 1
cp prosody/prosody.cfg.lua prosody/groups.txt $DIR/
chown -R prosody $DIR
rm -f $DIR/prosody.pid
runuser -u prosody -- prosody -D
for i in $(seq 100); do (echo >/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.1; done
(echo >/dev/tcp/127.0.0.1/5222) 2>/dev/null || { tail -20 $DIR/prosody.log; exit 1; }
for user in 1001 1002; do
  runuser -u prosody -- prosodyctl register $user 127.0.0.1 $user
done
