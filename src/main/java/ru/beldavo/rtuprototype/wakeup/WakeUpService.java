package ru.beldavo.rtuprototype.wakeup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessage;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;

/**
 * Keeps the app reachable for calls when there is no push: it holds a TCP connection to the awake
 * endpoint of the RTU server's system info. Line protocol (UTF-8, CRLF):
 * the app sends "AWAKE &lt;sip auth name&gt;" after connecting and "PING" after 4 idle minutes;
 * the server sends "INCOMING_CALL &lt;call id&gt;" when a call for this terminal is coming (other
 * lines, e.g. "PONG", only keep the link alive). An incoming call is raised as event 2000 with the
 * same CloudMessage a push would bring, so the app gets ready for the call the same way.
 * Not connected (and rechecked every 30 s, and at once after a registration) while push works,
 * nobody is logged in or the server gives no endpoint.
 */
public class WakeUpService extends Service {

    private static final int RETRY_DELAY_MS = 30 * 1000;
    private static final int IDLE_PING_MS = 4 * 60 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int WAKE_LOCK_MS = 10 * 1000;

    private volatile boolean mStopped;
    private volatile Socket mSocket;
    private volatile String[] mEndpoint;
    private Thread mThread;
    private final Object mWait = new Object();
    private boolean mRecheck;

    /**
     * 1010 (registered): the account info, and so the endpoint, may be there now; a link made
     * before with another identity (the account's name before the terminal was chosen) is dropped.
     */
    private final SoftphoneEventListener mListener = new SoftphoneEventListener() {
        @Override
        public void onNewEvent(int eventType, Intent data) {
            if (eventType == 1010) {
                synchronized (mWait) {
                    mRecheck = true;
                    mWait.notifyAll();
                }
                String[] connected = mEndpoint;
                if (connected != null && !Arrays.equals(connected, findEndpoint())) {
                    closeSocket();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "WakeUpService");
        mThread.start();
        SoftphoneManager.get(this).getEventManager().subscribe(mListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        SoftphoneManager.get(this).getEventManager().unsubscribe(mListener);
        mThread.interrupt();
        closeSocket();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loop() {
        while (!mStopped) {
            String[] endpoint = findEndpoint();
            if (endpoint != null) {
                try {
                    listen(endpoint);
                } catch (IOException e) {
                    RtuLog.e("WakeUpService: " + endpoint[0] + ":" + endpoint[1] + " " + e);
                } finally {
                    mEndpoint = null;
                    closeSocket();
                }
            }
            try {
                synchronized (mWait) {
                    // a registration while the endpoint was looked up is not missed
                    if (!mRecheck) {
                        mWait.wait(RETRY_DELAY_MS);
                    }
                    mRecheck = false;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * {host, port, identity}, or null when the service has nothing to do now.
     */
    private String[] findEndpoint() {
        try {
            SoftphoneManager softphoneManager = SoftphoneManager.get(this);
            if (softphoneManager == null || softphoneManager.isGcmAvailable()) {
                return null;
            }
            RtuProfile profile = softphoneManager.getProfile();
            if (profile == null || !profile.isLogged() || profile.getAccountInfo() == null) {
                return null;
            }
            RtuSystemInfo systemInfo = profile.getAccountInfo().getSystemInfo();
            String identity = profile.getAuthName();
            if (systemInfo == null || TextUtils.isEmpty(systemInfo.awakeServer) || systemInfo.awakePort <= 0
                    || TextUtils.isEmpty(identity)) {
                return null;
            }
            return new String[] { systemInfo.awakeServer, String.valueOf(systemInfo.awakePort), identity };
        } catch (RuntimeException e) {
            // the profile is being replaced or has no account info yet
            return null;
        }
    }

    private void listen(String[] endpoint) throws IOException {
        Socket socket = new Socket();
        mSocket = socket;
        mEndpoint = endpoint;
        if (mStopped || !Arrays.equals(endpoint, findEndpoint())) {
            return;
        }
        socket.connect(new InetSocketAddress(endpoint[0], Integer.parseInt(endpoint[1])), CONNECT_TIMEOUT_MS);
        socket.setKeepAlive(true);
        socket.setSoTimeout(IDLE_PING_MS);
        RtuLog.i("WakeUpService: connected to " + endpoint[0] + ":" + endpoint[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        out.write("AWAKE " + endpoint[2] + "\r\n");
        out.flush();
        while (!mStopped) {
            String line;
            try {
                line = in.readLine();
            } catch (SocketTimeoutException e) {
                // Idle: reconnect if the account or the endpoint changed, else keep the link alive.
                String[] current = findEndpoint();
                if (current == null || !Arrays.equals(current, endpoint)) {
                    return;
                }
                out.write("PING\r\n");
                out.flush();
                continue;
            }
            if (line == null) {
                RtuLog.i("WakeUpService: closed by server");
                return;
            }
            line = line.trim();
            if (line.startsWith("INCOMING_CALL")) {
                onIncomingCall(line.substring("INCOMING_CALL".length()).trim(), endpoint[2]);
            }
        }
    }

    private void onIncomingCall(String callId, String to) {
        RtuLog.i("WakeUpService: incoming call " + callId);
        SoftphoneManager softphoneManager = SoftphoneManager.get(this);
        if (softphoneManager == null || softphoneManager.getEventManager() == null) {
            return;
        }
        // Keeps the CPU up while the app re-registers and takes the INVITE.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rtu:wakeup").acquire(WAKE_LOCK_MS);
        Bundle extras = new Bundle();
        extras.putString("call_id", callId);
        extras.putString("aps", "INCOMING_CALL_ACTION");
        extras.putString("to", to);
        RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_CLOUD_MESSAGE");
        softphoneManager.getEventManager().raiseNewEvent(2000,
                new Intent().putExtra("extra_cloud_message", CloudMessage.fromBundle(extras)));
    }

    private void closeSocket() {
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
