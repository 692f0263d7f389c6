/*
 * Turns missed-call data into a single status-bar notification and handles one queued intent at a
 * time on IntentService's worker thread. When the IS_LOCAL_MISSED_CALL extra is true, it redraws
 * the notification from the call manager's local missed-events count. When it is false, it first
 * asks the profile for missed calls stored on the server and passes them to the call manager, with
 * this service as the listener. When that listener callback fires, the service queues a local
 * redraw for itself, asks the callback's listener to refresh the call log, and deletes the handled
 * calls on the server by GUID. Network, parser, connection and command failures are only logged.
 */
package ru.beldavo.rtuprototype;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.rtuconnection.OnServerMissedCallsActionListener;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;

public class MissedCallsNotificationService extends IntentService implements OnServerMissedCallsActionListener {

    /**
     * Fixed id shared by notify and cancel, so each redraw replaces the one notification and a
     * zero count removes it.
     */
    private static final int MISSED_EVENTS_NOTIFICATION = 1001;
    private NotificationManager mNM;
    private SoftphoneManager mSoftphoneManager;

    /**
     * Android creates services through the public no-argument constructor; the name is handed to
     * IntentService for its worker thread.
     */
    public MissedCallsNotificationService() {
        this("MissedCallsNotificationService");
    }
    public MissedCallsNotificationService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both fields are set at the start of each intent, before showMissedNotification or the
        // listener callback read them.
        mSoftphoneManager = SoftphoneManager.get(this);
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // An intent without this extra is ignored entirely.
        if (intent.hasExtra("IS_LOCAL_MISSED_CALL")) {
            boolean isLocalMissedCall = intent.getBooleanExtra("IS_LOCAL_MISSED_CALL", false);
            if (isLocalMissedCall) {
                showMissedNotification();
            } else {
                try {
                    // Without a profile or account info the server cannot be queried, so the local
                    // count is shown instead.
                    if (mSoftphoneManager.getProfile() == null
                        || mSoftphoneManager.getProfile().getAccountInfo() == null) {
                        RtuLog.i("Missed Calls: profile or account info is null");
                        showMissedNotification();
                        return;
                    }
                    ArrayList<RtuServerMissedCallInfo> serverMissedCalls =
                            mSoftphoneManager.getProfile().getServerMissedCalls();
                    mSoftphoneManager.getCallManager().onServerMissedCallsReceived(serverMissedCalls, this);
                } catch (RtuNetworkErrorException e) {
                    RtuLog.e("Missed Calls: network error", e);
                } catch (RtuParserErrorException e) {
                    RtuLog.e("Missed Calls: parser error", e);
                    RtuLog.e("response: " + e.response);
                    RtuLog.e("reason: " + e.reason);
                } catch (RtuConnectionException e) {
                    RtuLog.e("Missed Calls: connection exception: ", e);
                    RtuLog.e("response: " + e.response);
                } catch (RtuCommandErrorException e) {
                    RtuLog.e("Missed Calls: command error: ", e);
                    RtuLog.e("reason: " + e.reason);
                    RtuLog.e("response: " + e.response);
                }
            }
        }
    }


    private void showMissedNotification() {
        if (mSoftphoneManager.getCallManager().getMissedEventsCount() > 0) {
            // The text is the missed_event string plus the count in parentheses; a count of 3
            // appends " (3)".
            String notify = getString(R.string.missed_event) + " ("
                    + mSoftphoneManager.getCallManager().getMissedEventsCount() + ")";
            String title = getString(R.string.app_name);
            int imageId = android.R.drawable.stat_notify_missed_call;
            LinphoneCall.State state = mSoftphoneManager.getCallManager().getCurrentCallState();
            // A tap opens whatever activity the utility picks for the current call state.
            // FLAG_UPDATE_CURRENT keeps one pending intent and refreshes its extras on each
            // redraw.
            Intent intent = Utils.getCallActivityIntentForState(this, state, true);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Swiping the notification away sends the clear-missed-events broadcast.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent("ru.beldavo.rtuclient.clear.missed.events"), 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(imageId);
            builder.setContentTitle(title);
            builder.setAutoCancel(true);
            builder.setContentText(notify);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            builder.setDeleteIntent(deleteIntent);

            Notification notification = builder.getNotification();

            // The expanded list layout is built only on Jelly Bean and later.
            if (Utils.hasJellyBean()) {
                List<LinphoneCallLog> callLogs = mSoftphoneManager.getCallManager().getMissedEventsList();
                // The list is reversed before use, so rows appear in the opposite order to the one
                // the call manager returns.
                Collections.reverse(callLogs);

                if (callLogs != null && callLogs.size() > 0) {
                    RemoteViews expandedView = new RemoteViews(getPackageName(),
                            R.layout.expandable_missed_calls_notification_layout);
                    expandedView.removeAllViews(R.id.missedCallsNotificationListParent);
                    expandedView.setTextViewText(R.id.descriptionExpandableNotification, notify);

                    // Shows at most five rows: with 3 logs, rows 0 to 2 are added; with 8 logs,
                    // only the first five of the reversed list appear.
                    for (int i = 0; i < 5; i++) {
                        if (i < callLogs.size()) {
                            RemoteViews missedCallItem = new RemoteViews(getPackageName(),
                                    R.layout.expandable_notification_item_layout);
                            String userName = callLogs.get(i).getFrom().getClearUserName();
                            // The caller's user name is replaced by the matching address-book
                            // display name when one is found.
                            String displayNameFromContacts = AndroidContactOperations.findDisplayNameForContactByNumber(
                                    mSoftphoneManager.getContext(), userName);
                            if (displayNameFromContacts != null)
                                userName = displayNameFromContacts;
                            missedCallItem.setTextViewText(R.id.numberTextView1, userName);

                            Date callDate = new Date(callLogs.get(i).getTimestamp());
                            Date currentDate = new Date(System.currentTimeMillis());
                            SimpleDateFormat timeFormat;
                            // A call on the same calendar day as now, compared by year, month and
                            // day in the default time zone, shows only hours and minutes. An older
                            // call also shows the day number and the full month name.
                            if (callDate.getYear() == currentDate.getYear()
                                && callDate.getMonth() == currentDate.getMonth()
                                && callDate.getDate() ==  currentDate.getDate()) {
                                 timeFormat = new SimpleDateFormat("HH:mm");
                            } else {
                                 timeFormat = new SimpleDateFormat("dd MMMM HH:mm");
                            }
                            String date = timeFormat.format(callDate);

                            missedCallItem.setTextViewText(R.id.timeTextView1, date);

                            expandedView.addView(R.id.missedCallsNotificationListParent, missedCallItem);
                        }
                    }

                    // Attached after the build, so the compact view keeps the builder's content.
                    notification.bigContentView = expandedView;
                }
            }
            mNM.notify(MISSED_EVENTS_NOTIFICATION, notification);
        } else {
            // A zero count clears any notification still shown.
            mNM.cancel(MISSED_EVENTS_NOTIFICATION);
        }
    }

    @Override
    public void onServerMissedCallStored(ArrayList<RtuServerMissedCallInfo> newCalls, OnNeedToRefreshCallLogListListener listener) {
        // Queues a new intent for this same service; it runs after the current onHandleIntent
        // returns and redraws from the local count.
        Intent intent = new Intent(this, MissedCallsNotificationService.class);
        intent.putExtra("IS_LOCAL_MISSED_CALL", true);
        startService(intent);
        ArrayList<String> guidList = new ArrayList<String>();
        for (RtuServerMissedCallInfo callInfo : newCalls) {
            guidList.add(callInfo.getGuid());
        }
        // With no new calls, neither the listener nor the server is contacted, though the local
        // redraw is still queued.
        if (guidList.size() > 0) {
            if (listener != null)
                listener.onNeedToRefreshCallLogList();
            try {
                // A failed delete is only logged.
                mSoftphoneManager.getProfile().deleteServerMissedCalls(guidList);
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("Missed Calls: network error", e);
            } catch (RtuParserErrorException e) {
                RtuLog.e("Missed Calls: parser error", e);
                RtuLog.e("response: " + e.response);
                RtuLog.e("reason: " + e.reason);
            } catch (RtuConnectionException e) {
                RtuLog.e("Missed Calls: connection exception: ", e);
                RtuLog.e("response: " + e.response);
            } catch (RtuCommandErrorException e) {
                RtuLog.e("Missed Calls: command error: ", e);
                RtuLog.e("reason: " + e.reason);
                RtuLog.e("response: " + e.response);
            }
        }
    }
}
