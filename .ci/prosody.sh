#!/bin/bash
# XMPP server for messaging: installs Debian's prosody when missing, puts the config of .ci/prosody into its
# own folder, starts it unless it runs, and registers the RTU stand-in's accounts (stubs/rtustub/rtu_data.xml:
# login and password) on the SIP server's host.
set -e
cd "$(dirname "$0")"
DIR=/var/lib/rtu-prosody
if ! command -v prosody >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
fi
export PROSODY_CONFIG=$DIR/prosody.cfg.lua
mkdir -p $DIR/data $DIR/certs
if ! cmp -s prosody/prosody.cfg.lua $DIR/prosody.cfg.lua || ! cmp -s prosody/groups.txt $DIR/groups.txt; then
  # a changed config: the running server stops to start again with it
  [ -f $DIR/prosody.pid ] && kill "$(cat $DIR/prosody.pid)" 2>/dev/null && sleep 1
  cp prosody/prosody.cfg.lua prosody/groups.txt $DIR/
fi
chown -R prosody $DIR
if ! { [ -f $DIR/prosody.pid ] && kill -0 "$(cat $DIR/prosody.pid)" 2>/dev/null; }; then
  runuser -u prosody -- prosody -D
  for i in $(seq 50); do [ -f $DIR/prosody.pid ] && break; sleep 0.1; done
fi
for user in 1001 1002; do
  runuser -u prosody -- prosodyctl register $user 127.0.0.1 $user
done
