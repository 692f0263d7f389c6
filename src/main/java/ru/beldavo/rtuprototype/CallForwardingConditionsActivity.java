/*
 * Lists the four forwarding conditions with each one's count of enabled rules. onCreate rebuilds
 * the shared manager's lists from the database. It then either offers to push the unsent rules
 * with syncCallForwardings or pulls the server's rules with updateCallForwardingsList. Both report
 * through onCallForwardingsUpdated on a background thread. That method uses mIsSyncing to pick the
 * message and then redraws the rows. The adapter holds no data of its own and reads the manager's
 * per-condition lists each time a row is bound.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.OnCallForwardingUpdatedListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

/**
 * Call forwarding entry screen: the four conditions (0 always, 1 unanswered, 2 unreachable,
 * 3 busy), each opening CallForwardingListActivity. On start the rules are read from the local
 * store and then fetched from the server; when the store holds rules the server never got, the
 * user is offered to send them first.
 */
public class CallForwardingConditionsActivity extends SherlockActivity implements OnCallForwardingUpdatedListener {

    /**
     * Carries the tapped row position, which is also the condition index 0 to 3.
     */
    public static final String CALL_FORWARDING_CONDITION_POSITION_EXTRA = "CALL_FORWARDING_CONDITION_POSITION_EXTRA";

    /**
     * Only positions 0 to 3 ever reach getCallForwardingConditionByInteger and getListByType,
     * because the list asks for exactly this many rows.
     */
    private static final int CONDITIONS_COUNT = 4;

    private Context mContext = this;
    private CallForwardingManager mCallForwardingManager;
    private View mProgressBarLayout;
    private ConditionsAdapter mAdapter;
    // true while the running task is a sync (its result is told apart from a fetch result)
    private boolean mIsSyncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_forwarding_conditions_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter reads this manager's lists, so everything it rebuilds or fetches shows up on
        // the next redraw.
        mCallForwardingManager = SoftphoneManager.get(this).getCallForwardingManager();
        mProgressBarLayout = findViewById(R.id.callForwardingConditionsProgressLayout);

        mAdapter = new ConditionsAdapter();
        ListView list = (ListView) findViewById(R.id.callForwardingConditionsList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(mContext, CallForwardingListActivity.class)
                        .putExtra(CALL_FORWARDING_CONDITION_POSITION_EXTRA, position));
            }
        });

        // The local copy is shown (and is what a re-sync sends) until the server answers.
        mCallForwardingManager.recreateGeneralListFromDB();
        mCallForwardingManager.recreateListsByCondition(null);

        // The dialog cannot be cancelled, so the user must choose either to send the stored rules
        // or to fetch the server's rules instead.
        if (mCallForwardingManager.hasSyncErrorsInDb()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.call_forwarding_resync_dialog_title)
                    .setMessage(R.string.call_forwarding_resync_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.call_forwarding_resync_button_sync, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before the task starts, so that the callback, which
                            // may arrive on another thread, is reported as a sync result.
                            mIsSyncing = true;
                            mCallForwardingManager.syncCallForwardings(mProgressBarLayout, CallForwardingConditionsActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.call_forwarding_resync_button_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding deletes nothing here. It fetches the server's rules,
                            // which replace the local ones once they arrive.
                            loadFromServer();
                        }
                    })
                    .show();
        } else {
            loadFromServer();
        }
    }

    /**
     * Replaces the local rules with the server's. Without a network the local copy stays.
     */
    private void loadFromServer() {
        // Without a network no task starts and no callback comes, so the rows keep the counts
        // taken from the database.
        if (!Utils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.call_forwarding_sync_network_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared so that the coming callback counts as a fetch, which shows a toast only when it
        // fails.
        mIsSyncing = false;
        mCallForwardingManager.updateCallForwardingsList(mProgressBarLayout, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // rule counts may have changed in the list screen
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fetch before the activity goes away.
        mCallForwardingManager.cancelGetCallForwardingsTask();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDNDStatusUpdated(boolean isUpdated) {
    }

    /**
     * Called from the task's background thread.
     */
    @Override
    public void onCallForwardingsUpdated(final boolean isSuccess) {
        // Toasts and adapter updates must run on the UI thread. For example, a successful sync
        // gives the success toast and clears the flag, a failed fetch gives the load-error toast,
        // and a successful fetch only redraws.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mIsSyncing) {
                    mIsSyncing = false;
                    Toast.makeText(mContext, isSuccess ? R.string.call_forwarding_sync_success
                            : R.string.call_forwarding_sync_error, Toast.LENGTH_LONG).show();
                } else if (!isSuccess) {
                    Toast.makeText(mContext, R.string.call_forwarding_load_error, Toast.LENGTH_LONG).show();
                }
                // The callback can arrive after the user has left the screen, so the redraw is
                // skipped once the activity is finishing.
                if (!isFinishing()) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * One row per condition: its localized name and how many of its rules are on.
     */
    private class ConditionsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return CONDITIONS_COUNT;
        }

        @Override
        public RtuCallForwardingInfo.CallForwardingCondition getItem(int position) {
            // Positions map one to one to condition integers, so row 2 gives condition 2.
            return RtuCallForwardingInfo.CallForwardingCondition.getCallForwardingConditionByInteger(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.call_forwarding_conditions_item, parent, false);
            }
            // Counts are recomputed on every bind. For example, three rules with two of them
            // enabled fill the summary with (2, 3).
            ArrayList<RtuCallForwardingInfo> rules = mCallForwardingManager.getListByType(position);
            int enabled = 0;
            for (RtuCallForwardingInfo rule : rules) {
                if (rule.isEnabled()) {
                    enabled++;
                }
            }
            ((TextView) v.findViewById(R.id.callForwardingConditionTitle))
                    .setText(getItem(position).getConditionAsLocalizedString(mContext));
            ((TextView) v.findViewById(R.id.callForwardingConditionSummary))
                    .setText(getString(R.string.call_forwarding_condition_summary, enabled, rules.size()));
            return v;
        }
    }
}
