-- Prosody for the app's messaging on loopback (set up and started by .ci/prosody.sh from its folder
-- /var/lib/rtu-prosody): plain c2s on 5222 without TLS, the SIP server's host of stubs/rtustub/rtu_data.xml
-- as the virtual host, one shared roster group (groups.txt): the RTU accounts and 1001's contact with a jid.
data_path = "/var/lib/rtu-prosody/data"
pidfile = "/var/lib/rtu-prosody/prosody.pid"
log = { info = "/var/lib/rtu-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; "groups" }
-- no server-to-server, no stored offline messages: each run starts from the same state
modules_disabled = { "s2s"; "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
groups_file = "/var/lib/rtu-prosody/groups.txt"
VirtualHost "127.0.0.1"
