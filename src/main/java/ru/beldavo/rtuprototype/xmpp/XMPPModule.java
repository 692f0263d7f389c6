/*
 * Connects the softphone event bus to one Smack XMPP TCP connection. start subscribes this object
 * as a listener and queues a login, and onNewEvent turns each request event into a task on the
 * single worker thread, so logins, logouts, status, roster and message work run one at a time in
 * the order they were queued. Each request task reads the shared connection field and acts only if
 * it is logged in, then raises its result event, with false when there was no connection or a call
 * threw. Smack listeners added at connect time raise server-driven events from Smack's own
 * threads, and each incoming file gets its own thread.
 */
package ru.beldavo.rtuprototype.xmpp;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

/**
 * Instant messaging over XMPP. The account's SIP identity logs in with the account's password
 * on the SIP server's host (port 5222, no TLS). Requests come in as softphone events (1032 set status, 1033 roster,
 * 1035 send message) and every answer or server notification goes out as an event:
 * 1050 login, 1051 message sent, 1053 status set, 1054 incoming message, 1055 roster,
 * 1056 contact presence, 1057/1058 contact added/removed, 1060 incoming file progress.
 * Network work runs on one worker thread, in request order.
 */
public class XMPPModule implements SoftphoneEventListener {

    /**
     * The constant names are the strings carried in the jabber_status extra, read with valueOf and
     * written with toString; eIMOffline has no mode because offline is sent as an unavailable
     * presence, not as a mode.
     */
    public enum XMPPClientStatus {
        eIMOnline(Presence.Mode.available),
        eIMChat(Presence.Mode.chat),
        eIMAway(Presence.Mode.away),
        eIMXA(Presence.Mode.xa),
        eIMDND(Presence.Mode.dnd),
        eIMOffline(null);

        private final Presence.Mode mMode;

        XMPPClientStatus(Presence.Mode mode) {
            mMode = mode;
        }

        /**
         * Scans constants in declaration order and returns the first whose mode is the same object
         * as the presence's mode; eIMOnline is the fallback when nothing matches.
         */
        static XMPPClientStatus fromPresence(Presence presence) {
            if (!presence.isAvailable()) {
                return eIMOffline;
            }
            for (XMPPClientStatus status : values()) {
                if (status.mMode == presence.getMode()) {
                    return status;
                }
            }
            return eIMOnline;
        }
    }

    private static final int XMPP_PORT = 5222;

    private final Context mContext;
    /**
     * A single thread runs tasks strictly in submission order, so a stop queued after a start
     * disconnects only once that login attempt has finished.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written only by connect and disconnect on the worker thread; volatile so a reader on another
     * thread sees the latest connection or null.
     */
    private volatile XMPPTCPConnection mConnection;
    private boolean mIsSubscribed = false;

    public XMPPModule(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Subscribes to the request events and logs in (unless already logged in as the same
     * identity). The result comes as event 1050.
     */
    public void start(RtuProfile profile) {
        if (!mIsSubscribed) {
            SoftphoneManager.get(mContext).getEventManager().subscribe(this);
            mIsSubscribed = true;
        }
        // Profile values are read here, on the calling thread, so the queued task uses them as
        // they were when start was called.
        final String user = profile.getSipId();
        // the account's own password: a terminal's SIP password is the server's random secret
        final String password = profile.getAccountInfo().password;
        final String host = profile.getSipServer();
        mExecutor.execute(new Runnable() {
            public void run() {
                connect(user, password, host);
            }
        });
    }

    public void stop() {
        if (mIsSubscribed) {
            SoftphoneManager.get(mContext).getEventManager().unsubscribe(this);
            mIsSubscribed = false;
        }
        // Queued rather than run here so the disconnect comes after every login and request
        // already waiting on the worker.
        mExecutor.execute(new Runnable() {
            public void run() {
                disconnect();
            }
        });
    }

    @Override
    public void onNewEvent(int eventType, final Intent data) {
        // Extras are read on the event thread and the network call is handed to the worker, so
        // onNewEvent never blocks; any other event type is ignored.
        if (eventType == 1032) {
            final String status = data.getStringExtra("jabber_status");
            mExecutor.execute(new Runnable() {
                public void run() {
                    setStatus(status);
                }
            });
        } else if (eventType == 1033) {
            mExecutor.execute(new Runnable() {
                public void run() {
                    sendRoster();
                }
            });
        } else if (eventType == 1035) {
            final String jid = data.getStringExtra("jid");
            final String message = data.getStringExtra("jabber_message");
            mExecutor.execute(new Runnable() {
                public void run() {
                    sendMessage(jid, message);
                }
            });
        }
    }

    private void raise(int eventType, Intent data) {
        SoftphoneManager.get(mContext).getEventManager().raiseNewEvent(eventType, data);
    }

    /**
     * The connection if it is logged in, else null.
     */
    private XMPPTCPConnection getLoggedInConnection() {
        // The field is read once so the null check and isAuthenticated test the same object even
        // if disconnect clears the field in between.
        XMPPTCPConnection connection = mConnection;
        return connection != null && connection.isAuthenticated() ? connection : null;
    }

    private void connect(String user, String password, String host) {
        XMPPTCPConnection current = getLoggedInConnection();
        // With user 101 on host h the expected bare JID is 101@h; when that identity is already
        // logged in this returns at once and raises no 1050 event.
        if (current != null && current.getUser().asEntityBareJidString().equals(user + "@" + host)) {
            return;
        }
        // Any other connection, logged in or not, is dropped first, so only one connection with
        // its listeners is live.
        disconnect();
        boolean result = false;
        try {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(user, password)
                    .setXmppDomain(host)
                    .setHostAddressByNameOrIp(host)
                    .setPort(XMPP_PORT)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .build();
            XMPPTCPConnection connection = new XMPPTCPConnection(config);
            // Listeners are added before connect and login, so stanzas that arrive during login
            // already reach them.
            ChatManager.getInstanceFor(connection).addIncomingListener(mIncomingMessageListener);
            Roster.getInstanceFor(connection).addRosterListener(mRosterListener);
            FileTransferManager.getInstanceFor(connection).addFileTransferListener(mFileTransferListener);
            // Published before connecting so a failed attempt is still torn down by the next
            // connect or stop.
            mConnection = connection;
            connection.connect().login();
            result = true;
        } catch (Exception e) {
            RtuLog.e("XMPP: login of " + user + "@" + host + " failed", e);
        }
        raise(1050, new Intent().putExtra("result", result));
    }

    private void disconnect() {
        XMPPTCPConnection connection = mConnection;
        mConnection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void setStatus(String statusName) {
        boolean result = false;
        XMPPTCPConnection connection = getLoggedInConnection();
        try {
            if (connection != null && statusName != null) {
                // An unknown name makes valueOf throw IllegalArgumentException, which the catch
                // turns into result false.
                XMPPClientStatus status = XMPPClientStatus.valueOf(statusName);
                PresenceBuilder presence = connection.getStanzaFactory().buildPresenceStanza();
                if (status == XMPPClientStatus.eIMOffline) {
                    presence.ofType(Presence.Type.unavailable);
                } else {
                    presence.ofType(Presence.Type.available).setMode(status.mMode);
                }
                connection.sendStanza(presence.build());
                result = true;
            }
        } catch (Exception e) {
            RtuLog.e("XMPP: cannot set status " + statusName, e);
        }
        raise(1053, new Intent().putExtra("result", result));
    }

    private void sendRoster() {
        boolean result = false;
        ArrayList<String> contacts = new ArrayList<String>();
        XMPPTCPConnection connection = getLoggedInConnection();
        try {
            if (connection != null) {
                Roster roster = Roster.getInstanceFor(connection);
                // Blocks the worker until the roster arrives, so requests queued behind this one
                // wait as well.
                if (!roster.isLoaded()) {
                    roster.reloadAndWait();
                }
                for (RosterEntry entry : roster.getEntries()) {
                    contacts.add(entry.getJid().toString());
                }
                result = true;
            }
        } catch (Exception e) {
            RtuLog.e("XMPP: cannot get roster", e);
        }
        // The contact list is always attached; it is empty when the result is false.
        raise(1055, new Intent().putExtra("result", result).putStringArrayListExtra("jabber_contacts", contacts));
    }

    private void sendMessage(String jid, String message) {
        boolean result = false;
        XMPPTCPConnection connection = getLoggedInConnection();
        try {
            if (connection != null && jid != null && message != null) {
                // A malformed jid makes JidCreate throw, giving result false; the event echoes jid
                // and message either way so the receiver can match it to its request.
                Chat chat = ChatManager.getInstanceFor(connection).chatWith(JidCreate.entityBareFrom(jid));
                chat.send(message);
                result = true;
            }
        } catch (Exception e) {
            RtuLog.e("XMPP: cannot send message to " + jid, e);
        }
        raise(1051, new Intent().putExtra("result", result).putExtra("jid", jid).putExtra("jabber_message", message));
    }

    private final IncomingChatMessageListener mIncomingMessageListener = new IncomingChatMessageListener() {
        @Override
        public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
            // Stanzas without a body raise nothing.
            if (message.getBody() != null) {
                raise(1054, new Intent().putExtra("jid", from.toString()).putExtra("jabber_message", message.getBody()));
            }
        }
    };

    private final RosterListener mRosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            for (Jid jid : addresses) {
                raise(1057, new Intent().putExtra("result", true).putExtra("jid", jid.toString()));
            }
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
            for (Jid jid : addresses) {
                raise(1058, new Intent().putExtra("result", true).putExtra("jid", jid.toString()));
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            // The bare JID is reported, so presences from any resource of one contact arrive under
            // the same jid.
            raise(1056, new Intent().putExtra("jid", presence.getFrom().asBareJid().toString())
                    .putExtra("jabber_status", XMPPClientStatus.fromPresence(presence).toString()));
        }
    };

    /**
     * Incoming files are accepted into files/xmpp of the app; progress (0..1) is reported every
     * half second until the transfer ends.
     */
    private final FileTransferListener mFileTransferListener = new FileTransferListener() {
        @Override
        public void fileTransferRequest(final FileTransferRequest request) {
            // A thread per request keeps the half-second polling loop off the thread that
            // delivered the request.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        File dir = new File(mContext.getFilesDir(), "xmpp");
                        dir.mkdirs();
                        IncomingFileTransfer transfer = request.accept();
                        // Only the last path element of the sender's file name is kept, so a name
                        // such as a/b/c.txt is stored as c.txt inside the xmpp directory.
                        transfer.receiveFile(new File(dir, new File(request.getFileName()).getName()));
                        while (!transfer.isDone()) {
                            raise(1060, new Intent().putExtra("progress", transfer.getProgress()));
                            Thread.sleep(500);
                        }
                        // Reported once more after the loop so the value at completion always goes
                        // out.
                        raise(1060, new Intent().putExtra("progress", transfer.getProgress()));
                    } catch (Exception e) {
                        // A failure or an interrupted sleep ends the reports without that last
                        // event.
                        RtuLog.e("XMPP: file transfer failed", e);
                    }
                }
            }).start();
        }
    };
}
