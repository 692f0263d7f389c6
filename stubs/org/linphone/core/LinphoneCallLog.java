// Stand-in for the Linphone Java API (org.linphone.core, app fork): one entry of the call history.
// The app implements it too (its own stored and grouped logs).
package org.linphone.core;

public interface LinphoneCallLog {
    enum CallStatus {
        Success, Aborted, Missed, Declined;

        public int toInt() { return ordinal(); }
        public static CallStatus fromInt(int value) { return values()[value]; }
    }

    /** Fork: why a call ended, with stable codes 0..12. */
    enum CallReason {
        None, NoResponse, BadCredentials, Declined, NotFound, NotAnswered, Busy, UnsupportedContent,
        IOError, DoNotDisturb, Unauthorized, NotAcceptable, NoMatch;

        public int toInt() { return ordinal(); }
        public static CallReason fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : None;
        }
    }

    LinphoneAddress getFrom();
    LinphoneAddress getTo();
    CallDirection getDirection();
    CallStatus getStatus();
    boolean getTracked();
    /** "EEE MMM dd HH:mm:ss yyyy", Locale.US. */
    String getStartDate();
    long getTimestamp();
    int getCallDuration();
    String getCallId();
    CallReason getReason();
    boolean isNewEntry();
    void setIsNewEntry(boolean isNewEntry);
}
