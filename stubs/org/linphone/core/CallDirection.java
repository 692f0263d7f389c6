// Stand-in for the Linphone Java API (org.linphone.core, app fork): direction of a call.
package org.linphone.core;

public enum CallDirection {
    Outgoing, Incoming;

    @Override
    public String toString() {
        // The app stores this text and compares it with "CallOutgoing".
        return "Call" + name();
    }
}
