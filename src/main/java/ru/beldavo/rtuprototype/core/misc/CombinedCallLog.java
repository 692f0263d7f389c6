/*
 * Keeps two lists of call groups, one for all calls and one for missed calls only, where each
 * CustomCallLog gathers consecutive calls with the same remote user. rebuild refills both lists
 * from a full log, while addCall inserts a single call into the existing groups, placing it by
 * timestamp and joining a neighbouring group when the user matches. The two lists are built from
 * separate group objects, so a missed call sits in one group of each list. Callers get read-only
 * views, and removal goes through removeRecord and its helpers.
 */
package ru.beldavo.rtuprototype.core.misc;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class CombinedCallLog {
	/**
	 * addCall expects groups, and the calls inside each group, to run from newest to oldest.
	 */
	private LinkedList<CustomCallLog> mCallLog = new LinkedList<CustomCallLog>();
	private LinkedList<CustomCallLog> mMissedCallLog = new LinkedList<CustomCallLog>();

	public CombinedCallLog(List<LinphoneCallLog> log) {
		rebuild(log);
	}

	public CombinedCallLog() {
		this(null);
	}

	public void rebuild(List<LinphoneCallLog> log) {
		// Null or empty input returns at once and leaves both current lists as they are; it does
		// not clear them.
		if (log == null || log.isEmpty())
			return;

		LinkedList<CustomCallLog> tmpLog = new LinkedList<CustomCallLog>();
		LinkedList<CustomCallLog> tmpMissedLog = new LinkedList<CustomCallLog>();
		// Each list starts with one empty group so the loop always has a current group to extend;
		// the all-calls group gets filled because log has at least one call.
		CustomCallLog customCallLog = new CustomCallLog();
		CustomCallLog customMissedCallLog = new CustomCallLog();

		tmpLog.add(customCallLog);
		tmpMissedLog.add(customMissedCallLog);

		for (LinphoneCallLog callLog : log) {
			// Add call to All Calls call log
			if (customCallLog.isEmpty()) {
				// A call joins the current group when its remote user matches, otherwise it starts
				// a new group; for users A, A, B, A the groups are [A, A], [B], [A].
				customCallLog.addCall(callLog);
			} else {
				String username = customCallLog.getRemoteClearUserName();
				if (Utils.isRemoteClearUserNameMatches(callLog, username)) {
					customCallLog.addCall(callLog);
				} else {
					customCallLog = new CustomCallLog();
					customCallLog.addCall(callLog);
					tmpLog.add(customCallLog);
				}
			}
			// Add call to Missed Calls call log
			if (Utils.isMissed(callLog)) {
				if (customMissedCallLog.isEmpty())
					customMissedCallLog.addCall(callLog);
				else {
					String username = customMissedCallLog.getRemoteClearUserName();
					if (Utils.isRemoteClearUserNameMatches(callLog, username))
						customMissedCallLog.addCall(callLog);
					else {
						customMissedCallLog = new CustomCallLog();
						customMissedCallLog.addCall(callLog);
						tmpMissedLog.add(customMissedCallLog);
					}
				}
			}
		}

		// Only the missed list can end up with an empty group, when no call was missed; dropping
		// it leaves getMissedCallLog empty.
		if (customMissedCallLog.isEmpty()) {
			tmpMissedLog.remove(customMissedCallLog);
		}

		// CustomCallLog.addCall prepends inside each group, so with the group order also reversed
		// the whole result runs opposite to the input order.
		Collections.reverse(tmpLog);
		Collections.reverse(tmpMissedLog);

		for (CustomCallLog customLog : tmpLog) {
			RtuLog.d("Local Debug Log", "========== Call Manager Get Aggregated Call Logs New Custom Call Log");
			for (LinphoneCallLog logCall : customLog.getCalls()) {
				RtuLog.d("Local Debug Log", "Call id = " + logCall.getCallId() + " Is New Entry = " + logCall.isNewEntry());
			}
		}

		// Cleared and refilled in place instead of being replaced, so views already returned by
		// getCallLog show the new groups.
		mCallLog.clear();
		mMissedCallLog.clear();
		mCallLog.addAll(tmpLog);
		mMissedCallLog.addAll(tmpMissedLog);

		tmpLog.clear();
		tmpMissedLog.clear();
	}

	public List<CustomCallLog> getCallLog() {
		// A live read-only view that reflects later rebuild, addCall and remove calls.
		return Collections.unmodifiableList(mCallLog);
	}

	public List<CustomCallLog> getMissedCallLog() {
		return Collections.unmodifiableList(mMissedCallLog);
	}

	public void clear() {
		mCallLog.clear();
		mMissedCallLog.clear();
	}

	/**
	 * Each list places the call on its own, so the call may land in differently shaped groups in
	 * the two lists.
	 */
	public void addCall(LinphoneCallLog newCall) {
		addCall(newCall, mCallLog);
		if (Utils.isMissed(newCall)) {
			addCall(newCall, mMissedCallLog);
		}
	}

	private void addCall(LinphoneCallLog newCall, LinkedList<CustomCallLog> calls) {
		RtuLog.d("Local Debug Log", "========== Add To Calls New Server Call Log");
		RtuLog.d("Local Debug Log", "Call id = " + newCall.getCallId() + " Is New Entry = " + newCall.isNewEntry());

		// Walks the groups from the front and stops at the first group that is not newer than the
		// call or whose time span contains it.
		if (!calls.isEmpty()) {
			for (int i = 0; i < calls.size(); i++) {
				CustomCallLog customCallLog = calls.get(i);
				CustomCallLog prevCustomCallLog = null;
				String nextUserName = customCallLog.getRemoteClearUserName();

				// The call is not older than this group's head. It joins this group at the front if
				// the user matches. Otherwise it goes to the end of the previous group if that
				// user matches. Otherwise it becomes a new group before this one.
				if (newCall.getTimestamp() >= customCallLog.getTimestamp()) {
					String prevUserName = null;
					if (i > 0) {
						prevCustomCallLog = calls.get(i - 1);
						prevUserName = prevCustomCallLog.getRemoteClearUserName();
					}
					if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
						customCallLog.addCall(0, newCall);
					} else if (i > 0 && Utils.isRemoteClearUserNameMatches(newCall, prevUserName)) {
						prevCustomCallLog.addCall(prevCustomCallLog.getCallsCount(), newCall);
					} else {
						CustomCallLog newCustomCallLog = new CustomCallLog();
						newCustomCallLog.addCall(newCall);
						calls.add(i, newCustomCallLog);
					}
					break;
				} else if (newCall.getTimestamp() <= customCallLog.getCall(0).getTimestamp() &&
						newCall.getTimestamp() >= customCallLog.getCall(customCallLog.getCallsCount() - 1).getTimestamp()) {
					// Finds the first adjacent pair with previous >= call >= current; for a group
					// at 50, 40, 30 and a call at 35, j is 2.
					for (int j = 1; j < customCallLog.getCallsCount(); j++) {
						LinphoneCallLog logCall = customCallLog.getCall(j);
						LinphoneCallLog prevlogCall = customCallLog.getCall(j - 1);
						if (newCall.getTimestamp() <= prevlogCall.getTimestamp() &&
								newCall.getTimestamp() >= logCall.getTimestamp()) {
							if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
								customCallLog.addCall(j, newCall);
							} else {
								// split the group around the new call
								CustomCallLog customLog1 = new CustomCallLog();
								CustomCallLog customLog2 = new CustomCallLog();
								CustomCallLog customLog3 = new CustomCallLog();
								// For that example with a different user the result is [50, 40],
								// [35], [30]; createFromList copies the subList elements, so the
								// new groups don't depend on the old group's list.
								if (j == 1) {
									customLog1.addCall(customCallLog.getCalls().get(0));
								} else {
									customLog1 = CustomCallLog.createFromList(customCallLog.getCalls().subList(0, j));
								}
								customLog2.addCall(newCall);
								if (j == customCallLog.getCallsCount() - 1) {
									customLog3.addCall(customCallLog.getCalls().get(j));
								} else {
									customLog3 = CustomCallLog.createFromList(customCallLog.getCalls().subList(j, customCallLog.getCallsCount()));
								}
								calls.add(i, customLog1);
								calls.add(i + 1, customLog2);
								calls.add(i + 2, customLog3);
								// The three inserts pushed the original group to index i + 3, so
								// this removes it.
								calls.remove(i + 3);
							}
							break;
						}
					}
					break;
				}
				// The call is older than every group: it goes to the end of the last group if the
				// user matches, otherwise into a new last group.
				if (i == calls.size() - 1) {
					if (Utils.isRemoteClearUserNameMatches(newCall, nextUserName)) {
						customCallLog.addCall(customCallLog.getCallsCount(), newCall);
					} else {
						CustomCallLog newCustomCallLog = new CustomCallLog();
						newCustomCallLog.addCall(newCall);
						calls.addLast(newCustomCallLog);
						// addLast grows the list, and without this break the loop would go on to
						// visit the new group.
						break;
					}
				}
			}
		} else {
			// On an empty list the call becomes the only group.
			CustomCallLog customCallLog = new CustomCallLog();
			customCallLog.addCall(newCall);
			calls.add(customCallLog);
		}
	}

	public void removeRecords(List<CustomCallLog> calls) {
		for (CustomCallLog call : calls) {
			removeRecord(call);
		}
	}

	public void removeRecord(CustomCallLog call) {
		// The two lists hold separate group objects, so for a given group only one of these
		// removals finds anything.
		removeCallLog(call);
		removeMissedCallLog(call);
	}

	public void removeCallLog(CustomCallLog call) {
		// CustomCallLog does not override equals, so only this very group object is removed, such
		// as one taken from getCallLog.
		mCallLog.remove(call);
	}

	public void removeMissedCallLog(CustomCallLog call) {
		mMissedCallLog.remove(call);
	}
}
