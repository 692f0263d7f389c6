/*
 * Turns the extras of a push message into an object holding a call id, a recipient and an action
 * code, and carries that object between components as a Parcelable. fromBundle is the public way
 * to build one from extras: it checks that all three keys are present before the private Bundle
 * constructor reads them, and returns null otherwise. The Parcel constructor reads the fields in
 * the order writeToParcel writes them, so the two have to change together.
 */
package ru.beldavo.rtuprototype.core.gcm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CloudMessage implements Parcelable {

    /**
     * Set only when the aps text contains the marker; any other aps leaves action at 0, which
     * toString prints as UNKNOWN.
     */
    public static final int INCOMING_CALL_ACTION = 1001;

    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_APS = "aps";
    private static final String EXTRA_TO = "to";

    public static final Parcelable.Creator<CloudMessage> CREATOR = new Parcelable.Creator<CloudMessage>() {
        public CloudMessage createFromParcel(Parcel source) {
            return new CloudMessage(source);
        }
        public CloudMessage[] newArray(int size) {
            return new CloudMessage[size];
        }
    };

    private String callId;    // required
    private String to;        // required
    private int action;       // required

    private CloudMessage(Bundle bundle) {
        callId = bundle.getString(EXTRA_CALL_ID);
        to = bundle.getString(EXTRA_TO);

        // required
        String aps = bundle.getString(EXTRA_APS);
        // A substring test on the raw aps string, so any longer text that includes the marker also
        // counts as an incoming call.
        if (aps.contains("INCOMING_CALL_ACTION")) {
            action = INCOMING_CALL_ACTION;
        }
    }

    public String getCallId() {
        return callId;
    }

    public String getTo() {
        return to;
    }

    public int getAction() {
        return action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.callId);
        dest.writeString(this.to);
        dest.writeInt(this.action);
    }

    private CloudMessage() { }

    /**
     * Read order callId, to, action must match writeToParcel exactly, or the fields come back
     * swapped.
     */
    private CloudMessage(Parcel in) {
        this.callId = in.readString();
        this.to = in.readString();
        this.action = in.readInt();
    }

    /**
     * Only the presence of the three keys is checked here; a null extras bundle or any missing key
     * gives null.
     */
    public static CloudMessage fromBundle(Bundle extras) {
        if (extras != null
                && extras.containsKey(EXTRA_CALL_ID)
                && extras.containsKey(EXTRA_APS)
                && extras.containsKey(EXTRA_TO)) {
            return new CloudMessage(extras);
        }

        return null;
    }

    @Override
    public String toString() {
        return "{ to: \"" + to + "\", call_id: \"" + callId + "\", action: \"" + actionToString(action) + "\" }";
    }

    private String actionToString(int action) {
        String ret;
        switch (action) {
            case INCOMING_CALL_ACTION:
                ret = "INCOMING_CALL_ACTION";
                break;
            default:
                ret = "UNKNOWN";
        }
        return ret;
    }

}
