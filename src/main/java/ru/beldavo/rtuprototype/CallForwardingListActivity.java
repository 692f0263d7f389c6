/*
 * Shows and edits the call forwarding rules of one condition as a drag-and-drop list, and sends
 * accepted changes to the SoftphoneManager's call forwarding manager. Any change (dragging a row,
 * toggling its checkbox, deleting a row, or a successful return from CallForwardingEditActivity)
 * goes through startActionMode, which marks the list unsynced and opens an action mode offering
 * cancel and add. When the action mode ends through its done button, the list's order is turned
 * into priorities, stored for the condition and synced, with mProgressBarLayout covering the list
 * meanwhile. Cancel reloads the lists from the database instead. Back while the mode is open asks
 * the user which of the two to do.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.ListIterator;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.OnCallForwardingUpdatedListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingType;

/**
 * Acts as its own ActionMode.Callback for the cancel/add mode and as the listener that receives
 * the result of syncCallForwardings.
 */
public class CallForwardingListActivity extends SherlockActivity implements OnCallForwardingUpdatedListener, ActionMode.Callback{

    /**
     * Intent extra keys shared with CallForwardingEditActivity: the rule opened for editing, the
     * condition integer, and which of the two request codes below started it.
     */
    public static final String CALL_FORWARDING_EDIT_ITEM_EXTRA              = "CALL_FORWARDING_EDIT_ITEM_EXTRA";
    public static final String CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA         = "CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA";
    public static final String CALL_FORWARDING_REQUEST_CODE_EXTRA           = "CALL_FORWARDING_REQUEST_CODE_EXTRA";

    /**
     * Each code is passed both to startActivityForResult and as
     * CALL_FORWARDING_REQUEST_CODE_EXTRA, so the edit screen can tell a new rule from an edited
     * one.
     */
    public static final int CREATE_CALL_FORWARDING_REQUEST_CODE             = 101;
    public static final int EDIT_CALL_FORWARDING_REQUEST_CODE               = 102;

    private static final String ATTRIBUTE_NAME_CALL_FROM                    = "ATTRIBUTE_NAME_CALL_FROM";

    /**
     * True from the first change until a successful sync or cancelChanges; onResume reopens the
     * action mode while it is still set.
     */
    private boolean mIsNeedToSync                                   = false;

    private RelativeLayout mProgressBarLayout;
    private SoftphoneManager mSoftphoneManager;
    private DragNDropCallForwardingsAdapter mAdapter;
    private ArrayList<RtuCallForwardingInfo> mItems;
    private DragNDropListView mDragNDropList;
    /**
     * These hold the activity itself so anonymous listeners and dialogs can reach it, where "this"
     * would mean the inner class.
     */
    private Context mContext                                        = this;
    private OnCallForwardingUpdatedListener mSyncListener           = this;
    private MenuItem mAddCallForwardingMenu;

    /**
     * Integer form of the condition whose rules are listed; it selects the manager's list and the
     * title.
     */
    private int mConditionType;
    /**
     * Rule whose row was tapped for editing; onActivityResult removes it from the manager's list
     * after a successful edit, then clears it on every result.
     */
    private RtuCallForwardingInfo mEditedRule;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so startActionMode never opens
     * a second mode.
     */
    private boolean mActionModeIsActive                             = false;
    /**
     * The back, cancel and add flags are set before the mode finishes, so onDestroyActionMode can
     * tell those exits from the done button and skip the sync.
     */
    private boolean mBackWasPressedInActionMode                     = false;
    private boolean mCancelWasPressedInActionMode                  = false;
    private boolean mAddWasPressedInActionMode                      = false;
    /**
     * Confirmation dialog shown on back; kept so a second back press does not open another one.
     */
    private AlertDialog mAlertDialog;
    private ActionMode mActionMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, mConditionType keeps its default of 0, so the title and list come
        // from the condition with integer 0.
        if (getIntent() != null &&
           getIntent().hasExtra(CallForwardingConditionsActivity.CALL_FORWARDING_CONDITION_POSITION_EXTRA)) {
            mConditionType = getIntent().
                    getIntExtra(CallForwardingConditionsActivity.CALL_FORWARDING_CONDITION_POSITION_EXTRA, 0);
        }
        setTitle(RtuCallForwardingInfo.CallForwardingCondition.
                getCallForwardingConditionByInteger(mConditionType).getConditionAsLocalizedString(this));
        mEditedRule = null;

        setContentView(R.layout.call_forwarding_list_layout);
        mDragNDropList = (DragNDropListView) findViewById(R.id.drugNDropList);
        mSoftphoneManager = SoftphoneManager.get(this);
        // mItems and the adapter's mAdapterItems point to the same list from here on, because
        // setItems and onItemDrop keep them equal.
        mItems = mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType);

        mAdapter = new DragNDropCallForwardingsAdapter(
                mContext,
                R.layout.call_forwarding_list_item,
                mItems);
        mDragNDropList.setDragNDropAdapter(mAdapter);

        // Only the drop matters here. Reordering happens in the adapter's own onItemDrop, and this
        // listener opens the action mode.
        mDragNDropList.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
            @Override
            public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
            }

            @Override
            public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
                // show cancel and done buttons after an item was moved
                startActionMode();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProgressBarLayout = (RelativeLayout) findViewById(R.id.callForwardingsListProgressLayout);
        // View.setAlpha exists only from API 11 (Honeycomb), so older devices show the overlay
        // fully opaque.
        if (Utils.hasHoneycomb()) {
            mProgressBarLayout.setAlpha(0.5f);
        }
        // An empty click listener makes the overlay take the taps, so the list under it cannot be
        // changed while a sync runs.
        mProgressBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing while progress bar is visible
            }
        });
    }

    public int getCondition() {
        return mConditionType;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This is recomputed on every key event, so it is true only when the latest key was back
        // during the action mode; onDestroyActionMode reads it to skip the done-button sync.
        mBackWasPressedInActionMode = mActionModeIsActive &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK;

        // The dialog check stops a second back event from stacking another dialog while one is
        // open (one closed by back or an outside tap no longer counts). The event is consumed, so
        // the action mode stays open until the user chooses.
        if (mActionModeIsActive && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                (mAlertDialog == null || !mAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.call_forwarding_settings_changed_dialog_title)
                    .setMessage(R.string.call_forwarding_settings_changed_dialog_message)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK does the same steps as onActionModeDoneClick. It then finishes
                            // the mode itself and relies on the back flag so onDestroyActionMode
                            // does not sync a second time.
                            mSoftphoneManager.getCallForwardingManager().setNewPriorityForList(mItems, false);
                            mSoftphoneManager.getCallForwardingManager().setListByCondition(RtuCallForwardingInfo.CallForwardingCondition.
                                                                    getCallForwardingConditionByInteger(mConditionType), mItems);
                            mSoftphoneManager.getCallForwardingManager().syncCallForwardings(mProgressBarLayout, mSyncListener);
                            mAlertDialog = null;
                            mActionMode.finish();
                        }
                    }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reloads from the database and clears mIsNeedToSync before
                            // finishing the mode, so onResume will not reopen it.
                            cancelChanges();
                            mAlertDialog = null;
                            mActionMode.finish();
                        }
                    });
            mAlertDialog = builder.create();
            mAlertDialog.show();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restore action mode if there are unsynced changes
        if (mIsNeedToSync && !mActionModeIsActive) {
            startActionMode();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.call_forwarding_list_menu, menu);
        mAddCallForwardingMenu = menu.findItem(R.id.menu_add);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // This compares against the item kept from onCreateOptionsMenu, so only the action bar's
        // add item opens the editor. The action mode's add is handled in onActionItemClicked.
        if (item == mAddCallForwardingMenu) {
            addNewCallForwardingSetting();
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * This opens the editor with no rule extra, only the condition and the create request code.
     */
    private void addNewCallForwardingSetting() {
        Intent startCallForwardingEditActivityIntent = new Intent(this, CallForwardingEditActivity.class);
        startCallForwardingEditActivityIntent.putExtra(CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, mConditionType);
        startCallForwardingEditActivityIntent.putExtra(CALL_FORWARDING_REQUEST_CODE_EXTRA, CREATE_CALL_FORWARDING_REQUEST_CODE);
        startActivityForResult(startCallForwardingEditActivityIntent, CREATE_CALL_FORWARDING_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the edit screen has changed the manager's list for this condition. The opened
        // rule is removed from that list, the adapter is rebound to it, and the change is marked
        // for sync. Any other result only forgets mEditedRule.
        if (resultCode == RESULT_OK) {
            if (mEditedRule != null) {
                mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType).remove(mEditedRule);
            }
            mAdapter.setItems(mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType));
            mAdapter.notifyDataSetChanged();
            startActionMode();
        }
        mEditedRule = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both the general list and the per-condition lists are rebuilt from the database before
     * rebinding, so drags, toggles and deletions made since the last sync are dropped.
     */
    private void cancelChanges() {
        mSoftphoneManager.getCallForwardingManager().recreateGeneralListFromDB();
        mSoftphoneManager.getCallForwardingManager().recreateListsByCondition(null);
        mAdapter.setItems(mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType));
        mAdapter.notifyDataSetChanged();
        mIsNeedToSync = false;
    }

    @Override
    public void onDNDStatusUpdated(boolean isUpdated) {

    }

    @Override
    public void onCallForwardingsUpdated(final boolean isSuccess) {
        // The adapter and toasts are touched here, so the result is moved onto the UI thread,
        // which is needed when the manager reports from another thread.
        runOnUiThread(new Runnable() {
        public void run() {
            if (isSuccess) {
                Toast.makeText(mContext, R.string.call_forwarding_sync_success, Toast.LENGTH_LONG).show();
                mAdapter.setItems(mSoftphoneManager.getCallForwardingManager().getListByType(mConditionType));
                mAdapter.notifyDataSetChanged();
                mIsNeedToSync = false;
            } else {
                Toast.makeText(mContext, R.string.call_forwarding_sync_error, Toast.LENGTH_LONG).show();
                // On a failed sync the screen closes, with the changes still in the manager's
                // lists.
                finish();
                }
            }
        });
    }

    /**
     * Adapter over the rules of one condition. getCount and getItem read mAdapterItems, not the list
     * ArrayAdapter was built with, so setItems replaces what both see.
     */
    private class DragNDropCallForwardingsAdapter extends ArrayAdapter<RtuCallForwardingInfo> implements DragNDropAdapter {
        /**
         * This is the same list object as the activity's mItems. Rows are read from it, and drop
         * and delete change it in place.
         */
        ArrayList<RtuCallForwardingInfo> mAdapterItems;
        /**
         * True between onItemDrag and onItemDrop. While it is set, getView skips rebinding the
         * checkbox and click listeners, and long clicks do not open the delete dialog.
         */
        boolean mIsInDragMode                            = false;

        /**
         * IDs of the drag handle and drop target views in each row; DragNDropListView reads them
         * through the getters below.
         */
        int mDragHandler;
        int mDropDownTarget;
        int mDropUpTarget;

        public DragNDropCallForwardingsAdapter(Context context, int resource,
                                        ArrayList<RtuCallForwardingInfo> items) {
            super(context, resource, items);
            this.mAdapterItems = items;

            this.mDragHandler = R.id.dragHandler;
            this.mDropDownTarget = R.id.dropTargetDownView;
            this.mDropUpTarget = R.id.dropTargetUpView;
        }

        @Override
        public int getCount() {
            return mAdapterItems.size();
        }

        public void setItems(ArrayList<RtuCallForwardingInfo> items) {
            this.mAdapterItems = items;
            // mItems follows, so done, OK and delete store and sync the list shown
            mItems = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.call_forwarding_list_item, null);
                holder = new ViewHolder();

                holder.callFromTextView = (TextView)v.findViewById(R.id.callForwardingCallFromNumberTextView);
                holder.callToTextView = (TextView)v.findViewById(R.id.callForwardingCallToNumberTextView);
                holder.daysAndTimeTextView = (TextView)v.findViewById(R.id.callForwardingDaysTextView);
                holder.isEnabledCheckBox = (CheckBox)v.findViewById(R.id.callForwardingEnabledCheckBox);
                holder.callForwardingInfoLayout = v.findViewById(R.id.callForwardingInfoLayout);
                v.setTag(holder);
            }
            holder = (ViewHolder) v.getTag();
            // time, days
            if (!getItem(position).isDaysEnabled() && !getItem(position).isTimeEnabled()) {
                holder.daysAndTimeTextView.setVisibility(View.VISIBLE);
                holder.daysAndTimeTextView.setText(R.string.call_forwarding_every_day);
            } else {
                holder.daysAndTimeTextView.setVisibility(View.VISIBLE);
                holder.daysAndTimeTextView.setText(getItem(position).getCallForwardingTimeAndDaysAsString(mContext));
            }
            // is enabled button
            if (!mIsInDragMode) {
                // The listener is removed before setChecked. Otherwise a recycled view's old
                // listener would fire for the previous row and call startActionMode.
                holder.isEnabledCheckBox.setOnCheckedChangeListener(null);
                RtuLog.d("actionMode: set {" + getItem(position).getGuid() + "} checked = " + getItem(position).isEnabled());
                holder.isEnabledCheckBox.setChecked(getItem(position).isEnabled());
                final int finalPosition = position;
                holder.isEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A forward-type rule cannot be enabled with an empty target number, so
                        // the checkbox is put back. Voicemail rules have no target number and skip
                        // this check.
                        if (isChecked && getItem(finalPosition).getToNumber().equals("") &&
                            getItem(finalPosition).getType() == CallForwardingType.CALL_FORWARDING) {
                            Toast.makeText(mContext, R.string.call_forwarding_empty_forward_number_error,
                                       Toast.LENGTH_LONG).show();
                            buttonView.setChecked(!isChecked);
                        } else {
                            // The enabled state is written into the manager's list for this
                            // condition, to each entry whose guid matches this row's, and then the
                            // change is marked for sync.
                            ArrayList<RtuCallForwardingInfo> list = mSoftphoneManager.getCallForwardingManager().
                                                                             getListByType(mConditionType);
                            ListIterator<RtuCallForwardingInfo> iterator = list.listIterator();

                            while (iterator.hasNext()) {
                                RtuCallForwardingInfo info = iterator.next();
                                if (info.getGuid() == getItem(finalPosition).getGuid()) {
                                    info.setIsEnabled(isChecked);
                                    iterator.set(info);
                                }
                            }
                            startActionMode();
                        }
                    }
                });
            }
            // from
            if (getItem(position).getFromNumber().equals("")) {
                holder.callFromTextView.setText(R.string.call_forwarding_no_element_for_condition);
            } else {
                String contactName = Utils.getContactNameByNumber(getItem(position).getFromNumber(),
                        getContentResolver());
                if (contactName == null) {
                    holder.callFromTextView.setText(getItem(position).getFromNumberHumanReadable(CallForwardingListActivity.this));
                } else {
                    holder.callFromTextView.setText(contactName);
                }
            }

            // to
            if (getItem(position).getType() == CallForwardingType.VOICE_MAIL_CALL_FORWARDING) {
                holder.callToTextView.setText(R.string.call_forwarding_voicemail_type_title);
            } else {
                if (getItem(position).getToNumber().equals("")) {
                    holder.callToTextView.setText(R.string.call_forwarding_no_element_for_condition);
                } else {
                    String contactName = Utils.getContactNameByNumber(getItem(position).getToNumber(),
                            getContentResolver());
                    if (contactName == null) {
                        holder.callToTextView.setText(getItem(position).getToNumber());
                    } else {
                        holder.callToTextView.setText(contactName);
                    }
                }
            }

            // handle clicks if we are not in drag-and-drop mode
            if (!mIsInDragMode) {
                final int finalPosition = position;
                holder.callForwardingInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CallForwardingEditActivity.class);
                        // The tapped rule is sent as an extra and also kept in mEditedRule, which
                        // onActivityResult uses on RESULT_OK.
                        intent.putExtra(CALL_FORWARDING_EDIT_ITEM_EXTRA, getItem(finalPosition));
                        intent.putExtra(CALL_FORWARDING_EDIT_ITEM_TYPE_EXTRA, mConditionType);
                        intent.putExtra(CALL_FORWARDING_REQUEST_CODE_EXTRA, EDIT_CALL_FORWARDING_REQUEST_CODE);
                        mEditedRule = getItem(finalPosition);
                        startActivityForResult(intent, EDIT_CALL_FORWARDING_REQUEST_CODE);
                        notifyDataSetChanged();
                    }
                });

                // show delete dialog on long click for non-default rules; a recycled view drops
                // the listener of the row it showed before
                holder.callForwardingInfoLayout.setOnLongClickListener(null);
                // Default rules get no long-click listener, so they cannot be deleted from this
                // screen.
                if (!getItem(position).isDefault()) {
                    holder.callForwardingInfoLayout.setOnLongClickListener(
                            new View.OnLongClickListener() {
                                public boolean onLongClick(View view) {
                                    if (!mIsInDragMode) {
                                        showDeleteDialog(finalPosition);
                                    }
                                    return true;
                                }
                            });
                }
            }

            return v;
        }

        private void showDeleteDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String[] actions = {
                    getString(R.string.call_forwarding_delete_rule),
                    getString(android.R.string.cancel)
            };
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The index follows the order of actions: 0 is delete and 1 is cancel.
                    if (i == 0) {
                        deleteItem(position);
                        dialogInterface.dismiss();
                    } else if (i == 1) {
                        dialogInterface.dismiss();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * The row is removed from mItems, which is also mAdapterItems. The list shrinks at once,
         * and the deletion reaches the manager only when done or OK syncs.
         */
        private void deleteItem(int position) {
            mItems.remove(position);
            setItems(mItems);
            notifyDataSetChanged();
            startActionMode();
        }

        @Override
        public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
            mIsInDragMode = true;
        }

        @Override
        public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
            mIsInDragMode = false;

            // For example, dropping row 0 of [A, B, C] at position 2 removes A to give [B, C],
            // then inserts it at index 2 to give [B, C, A].
            RtuCallForwardingInfo item = getItem(startPosition);

            mAdapterItems.remove(startPosition);
            mAdapterItems.add(endPosition, item);

            // mAdapter is this adapter, so mItems stays the same reordered list; done or OK then
            // turns this order into priorities.
            mItems = mAdapter.getItems();
            notifyDataSetChanged();
        }

        @Override
        public int getDragHandler() {
            return this.mDragHandler;
        }

        @Override
        public int getDropDownTarget() {
            return this.mDropDownTarget;
        }

        @Override
        public int getDropUpTarget() {
            return this.mDropUpTarget;
        }

        public ArrayList<RtuCallForwardingInfo> getItems() {
            return this.mAdapterItems;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return super.getDropDownView(position, convertView, parent);
        }

        @Override
        public RtuCallForwardingInfo getItem(int position) {
            return mAdapterItems.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

    }

    /**
     * The mode is started only when none is open, but every call marks the list unsynced, so
     * repeated edits share one action mode.
     */
    public void startActionMode() {
        mIsNeedToSync = true;
        if (!mActionModeIsActive) {
            RtuLog.d("actionMode", "startActionMode");
            super.startActionMode(this);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.call_forwarding_list_context_menu, menu);
        mActionMode = mode;
        // The mode is kept so the back dialog's buttons can finish it.
        mActionModeIsActive = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false says the menu was not changed; the cancel and add items are set once in
        // onCreateActionMode.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                // The cancel flag is set before finish, because finish leads to
                // onDestroyActionMode, which syncs unless one of the flags is set.
                mCancelWasPressedInActionMode = true;
                cancelChanges();
                RtuLog.d("actionMode", "finishActionMode");
                mode.finish();
                break;
            case R.id.menu_add:
                // Add closes the mode without syncing and leaves mIsNeedToSync true. The pending
                // changes wait for the edit screen's result, or for onResume to reopen the mode.
                mAddWasPressedInActionMode = true;
                addNewCallForwardingSetting();
                mode.finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        RtuLog.d("actionMode", "onDestroyActionMode");
        // Any exit not marked as back, add or cancel (in practice the mode's done button) counts
        // as done and syncs. All three flags are then reset for the next mode.
        mActionModeIsActive = false;
        if (!mBackWasPressedInActionMode && !mAddWasPressedInActionMode && !mCancelWasPressedInActionMode)
            onActionModeDoneClick();
        mBackWasPressedInActionMode = false;
        mAddWasPressedInActionMode = false;
        mCancelWasPressedInActionMode = false;
    }

    /**
     * The list's current order sets each rule's priority, then the list replaces the stored one
     * for this condition and is synced. Success or failure comes back in onCallForwardingsUpdated.
     */
    private void onActionModeDoneClick() {
        mSoftphoneManager.getCallForwardingManager().setNewPriorityForList(mItems, false);
        mSoftphoneManager.getCallForwardingManager().setListByCondition(RtuCallForwardingInfo.CallForwardingCondition.
                                getCallForwardingConditionByInteger(mConditionType), mItems);
        mSoftphoneManager.getCallForwardingManager().syncCallForwardings(mProgressBarLayout, mSyncListener);
    }

    /**
     * Caches the row's views in the row's tag, so getView runs findViewById only when it inflates
     * a new row.
     */
    private class ViewHolder {
        public TextView callFromTextView;
        public TextView daysAndTimeTextView;
        public TextView callToTextView;
        public CheckBox isEnabledCheckBox;
        public View callForwardingInfoLayout;
    }
}
