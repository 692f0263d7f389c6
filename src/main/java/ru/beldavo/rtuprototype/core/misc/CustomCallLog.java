/*
 * Bundles several call log entries into one entry that itself implements LinphoneCallLog, so a
 * group can stand wherever a single call log is expected. Each property getter answers from the
 * call at index 0, where CombinedCallLog keeps the newest call, and falls back to null, 0, "0" or
 * CallReason.None when the group is empty. mNumber records the remote number of the last call
 * added, and findCall compares other calls against it.
 */
package ru.beldavo.rtuprototype.core.misc;

import java.util.LinkedList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class CustomCallLog implements LinphoneCallLog {

    /**
     * Remote user of the call most recently passed to addCall, whatever position it took; stays
     * empty until then.
     */
    private String mNumber = "";
    private boolean mIsNewEntry = false;

    /**
     * getLogs and getCalls return this same list, so callers can change the group directly.
     */
    LinkedList<LinphoneCallLog> log = new LinkedList<>();

    public LinkedList<LinphoneCallLog> getLogs() {
        return log;
    }

    public static CustomCallLog createFromList(List<LinphoneCallLog> list) {
        CustomCallLog customCallLog = new CustomCallLog();

        for (LinphoneCallLog log : list) {
            // Appends at the current end to keep the input order; plain addCall would reverse it.
            customCallLog.addCall(customCallLog.getCallsCount(), log);
        }

        return customCallLog;
    }

    public void addCall(LinphoneCallLog call) {
        // Prepends, so the added call becomes the one the getters report.
        addCall(0, call);
    }

    public void addCall(int position, LinphoneCallLog call) {
        String number = "";
        // Missed or incoming calls use the caller's user name and outgoing calls use the callee's;
        // any other direction stores an empty string.
        if (Utils.isMissed(call) || call.getDirection() == CallDirection.Incoming) {
            number = call.getFrom().getClearUserName();
        } else if (call.getDirection() == CallDirection.Outgoing) {
            number = call.getTo().getClearUserName();
        }

        mNumber = number;
        // LinkedList.add throws IndexOutOfBoundsException for a position below 0 or above the
        // size.
        log.add(position, call);
    }

    public LinphoneCallLog getCall(int index) {
        // Past the end it returns null instead of throwing; index 2 on a two-call group gives
        // null.
        return (!log.isEmpty() && log.size() >= (index + 1)) ? log.get(index) : null;
    }

    public boolean findCall(LinphoneCallLog call) {
        boolean matches = false;
        if (!log.isEmpty()) {
            String numberNew = "";
            if (Utils.isMissed(call) || call.getDirection() == CallDirection.Incoming) {
                numberNew = call.getFrom().getClearUserName();
            } else if (call.getDirection() == CallDirection.Outgoing) {
                numberNew = call.getTo().getClearUserName();
            } else {
                RtuLog.d("findCall cannot find number");
            }
            // A group with no calls never reports a match.
            matches = mNumber.equals(numberNew);
        }
        return matches;
    }

    public int getCallsCount() {
        return log.isEmpty() ? 0 : log.size();
    }

    public String getRemoteClearUserName() {
        String userName = "";
        // Unlike addCall this ignores the missed status and follows only the head's direction:
        // incoming gives the caller, anything else the callee.
        if (getDirection() == CallDirection.Incoming) {
            userName = getFrom().getClearUserName();
        } else {
            userName = getTo().getClearUserName();
        }
        return userName;
    }

    @Override
    public LinphoneAddress getFrom() {
        return !log.isEmpty() ? log.get(0).getFrom() : null;
    }

    @Override
    public LinphoneAddress getTo() {
        return !log.isEmpty() ? log.get(0).getTo() : null;
    }

    @Override
    public CallDirection getDirection() {
        return !log.isEmpty() ? log.get(0).getDirection() : null;
    }

    @Override
    public CallStatus getStatus() {
        return !log.isEmpty() ? log.get(0).getStatus() : null;
    }

    @Override
    public String getCallId() {
        return !log.isEmpty() ? log.get(0).getCallId() : "0";
    }

    @Override
    public boolean getTracked() {
        // A group reports true whatever its calls report.
        return true;
    }

    @Override
    public String getStartDate() {
        return !log.isEmpty() ? log.get(0).getStartDate() : null;
    }

    @Override
    public long getTimestamp() {
        return !log.isEmpty() ? log.get(0).getTimestamp() : 0l;
    }

    @Override
    public int getCallDuration() {
        return !log.isEmpty() ? log.get(0).getCallDuration() : 0;
    }

    @Override
    public CallReason getReason() {
        return !log.isEmpty() ? log.get(0).getReason() : CallReason.None;
    }

    public boolean isEmpty() {
        return log.isEmpty();
    }

    public boolean hasMissed() {
        for (LinphoneCallLog callLog : log) {
            if (Utils.isMissed(callLog)) {
                return true;
            }
        }

        return false;
    }

    public List<LinphoneCallLog> getCalls() {
        return log;
    }

    @Override
    public boolean isNewEntry() {
        // Recomputed on every call as whether any call in the group is new, so a value from
        // setIsNewEntry holds only while the group is empty.
        if (!log.isEmpty()) {
            mIsNewEntry = false;
            for (int i = 0; i < log.size(); i++) {
                LinphoneCallLog callLog = log.get(i);
                if (callLog.isNewEntry()) {
                    mIsNewEntry = true;
                    break;
                }
            }
        }

        return mIsNewEntry;
    }

    @Override
    public void setIsNewEntry(boolean isNewEntry) {
        mIsNewEntry = isNewEntry;
    }

}
