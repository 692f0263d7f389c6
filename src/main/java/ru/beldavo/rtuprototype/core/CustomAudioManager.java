/*
 * Wraps the platform AudioManager for call audio and follows two system broadcasts: wired headset
 * plug changes, passed on to one HeadsetStateListener, and the Bluetooth SCO audio state, copied
 * into the AudioManager's SCO flag. Each activate method registers its receiver once and
 * unregisters it on deactivate under the instance lock, so repeating a call with the same flag
 * does nothing. setBluetoothScoOn asks for SCO only when a headset profile is connected, and the
 * SCO receiver then turns routing on when the link comes up. The mode helpers switch between
 * communication and normal mode around a call.
 */
package ru.beldavo.rtuprototype.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * AudioManager for calls: the platform calls plus wired-headset and Bluetooth SCO tracking.
 */
public class CustomAudioManager {

    /**
     * Receives the raw state extra of the plug broadcast; 0 is also passed when the extra is
     * missing.
     */
    public interface HeadsetStateListener {
        void onHeadsetStateChanged(int state);
    }

    // Galaxy S4 Snapdragon models: in-call audio is routed wrongly unless the mode is set early.
    private static final List<String> SAMSUNG_S4_SNAPDRAGON = Arrays.asList(
            "GT-I9505", "GT-I9506", "GT-I9507", "GT-I9508", "SGH-I337", "SGH-M919", "SCH-I545", "SPH-L720", "SCH-R970");

    /**
     * Application context, so receivers registered here are not tied to an activity's lifetime.
     */
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Read on each plug broadcast without the lock; setting it to null stops reports while the
     * receiver stays registered.
     */
    private HeadsetStateListener mHeadsetStateListener;
    private BroadcastReceiver mHeadsetReceiver;
    private BroadcastReceiver mScoReceiver;

    public CustomAudioManager(Context context, AudioManager audioManager) {
        mContext = context.getApplicationContext();
        mAudioManager = audioManager;
    }

    public void setHeadsetStateListener(HeadsetStateListener listener) {
        mHeadsetStateListener = listener;
    }

    /**
     * Reports plug/unplug changes to the listener; the sticky state delivered on registration is
     * not a change and is skipped.
     */
    public synchronized void activateHeadsetStateListener(boolean activate) {
        // Activating while a receiver exists, or deactivating while none exists, matches neither
        // branch and does nothing.
        if (activate && mHeadsetReceiver == null) {
            mHeadsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isInitialStickyBroadcast()) {
                        return;
                    }
                    int state = intent.getIntExtra("state", 0);
                    RtuLog.i("CustomAudioManager: headset state " + state);
                    if (mHeadsetStateListener != null) {
                        mHeadsetStateListener.onHeadsetStateChanged(state);
                    }
                }
            };
            mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (!activate && mHeadsetReceiver != null) {
            mContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
    }

    /**
     * Follows the SCO audio link: call audio goes to the Bluetooth headset while it is up.
     */
    public synchronized void activateBluetoothScoStateListener(boolean activate) {
        if (activate && mScoReceiver == null) {
            mScoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra reads as disconnected and turns SCO routing off; other
                    // states, such as connecting, leave the flag as it is.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    RtuLog.i("CustomAudioManager: SCO audio state " + state);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        mAudioManager.setBluetoothScoOn(true);
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        mAudioManager.setBluetoothScoOn(false);
                    }
                }
            };
            mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        } else if (!activate && mScoReceiver != null) {
            mContext.unregisterReceiver(mScoReceiver);
            mScoReceiver = null;
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    @SuppressWarnings("deprecation")
    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    @SuppressWarnings("deprecation")
    public void setStreamMute(int streamType, boolean mute) {
        mAudioManager.setStreamMute(streamType, mute);
    }

    /**
     * On: starts SCO when a Bluetooth headset is connected. Off: stops it.
     */
    public void setBluetoothScoOn(boolean on) {
        if (on) {
            // Needs both a connected headset profile and SCO support outside calls; otherwise
            // nothing is started and audio stays on its current route.
            if (isBluetoothHeadsetConnected() && mAudioManager.isBluetoothScoAvailableOffCall()) {
                mAudioManager.startBluetoothSco();
            }
        } else if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
            // Clears the routing flag at once instead of waiting for the disconnected broadcast
            // handled by the SCO receiver.
            mAudioManager.setBluetoothScoOn(false);
        }
    }

    /**
     * Without Bluetooth permission the platform throws SecurityException; it is logged and counted
     * as no headset.
     */
    private boolean isBluetoothHeadsetConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no adapter, or with Bluetooth switched off, counts as not connected.
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            RtuLog.e("CustomAudioManager: no Bluetooth permission", e);
            return false;
        }
    }

    public void initSoundMode() {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void releaseSoundMode() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void checkForSamsungS4SnapdragonSoundSettings() {
        // The manufacturer is compared ignoring case, the model by exact string match against the
        // list.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && SAMSUNG_S4_SNAPDRAGON.contains(Build.MODEL)) {
            RtuLog.i("CustomAudioManager: Galaxy S4 Snapdragon, communication mode set early");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    @SuppressWarnings("deprecation")
    public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        return mAudioManager.requestAudioFocus(listener, streamType, durationHint);
    }

    public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        return mAudioManager.abandonAudioFocus(listener);
    }
}
