/*
 * Shows the softphone's call history as two lists, all calls and missed calls, of which one is
 * visible at a time, and lets the user open call details, act on a contact or delete entries. The
 * SoftphoneManager's call manager supplies both lists, and each rebuild copies them into two
 * CallLogAdapter instances; getCurrentAdapter and getLinkedAdapter pick between them by
 * mCurrentLogAdapterId. A small state machine (empty, list, select, item selected) drives which
 * menu items and header controls show, and a change of state invalidates the options menu, or
 * marks it to be redone on a later call when no activity is attached. Selected rows collect in
 * mCheckedItemsList, shared by the fragment and both adapters; deletion matches them by call id,
 * removes them through the call manager and rebuilds both adapters when the database callback
 * arrives. Rows flagged as new are tinted and, while the fragment is visible, cleared in the
 * database a second later.
 */
package ru.beldavo.rtuprototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.db.CallLogContract.CallLogEntry;
import ru.beldavo.rtuprototype.model.db.OnDBActionListener;

public class CallLogFragment extends SherlockFragment implements View.OnClickListener, OnDBActionListener, OnNeedToRefreshCallLogListListener {
    /**
     * Display states; applyState turns each into a set of menu and header visibility flags. SELECT
     * and ITEM_SELECTED together make up edit mode, and only ITEM_SELECTED shows the delete
     * action.
     */
    private static final int STATE_EMPTY = 0;
    private static final int STATE_SHOW_LIST = 1;
    private static final int STATE_SELECT = 2;
    private static final int STATE_ITEM_SELECTED = 3;
    private static final String TAG = "CallLogFragment";

    /**
     * Bound to the looper of the thread that constructs the fragment; onResume uses it to delay
     * the adapter rebuild by one second.
     */
    Handler mHandler = new Handler();

    private ListView mLvCallLogs, mLvMissedCallLogs;
    private CallLogAdapter mMissedCallLogAdapter;
    /**
     * Tab flags: index 0 is the all-calls tab and index 1 the missed-calls tab. onCreate starts
     * with index 0 set, each tab click sets one and clears the other, and switchCalls reads index
     * 1 to decide which list is shown.
     */
    private boolean[] mItemsChecked = new boolean[2];
    private TextView mTbAllCalls;
    private TextView mTbMissedCalls;
    private Button mSelectAllButton, mCancelButton;
    private RelativeLayout mSelectAllButtonLayout;
    private CheckBox mSelectAllCheckBox;
    /**
     * Rows selected for deletion, shared by the fragment and both adapters. The select-all
     * checkbox replaces the list object with a copy of the current adapter's items, so a reference
     * held elsewhere can go stale.
     */
    private ArrayList<CustomCallLog> mCheckedItemsList = new ArrayList<CustomCallLog>();
    /**
     * Passed to the call manager's database calls so their results reach this fragment's
     * OnDBActionListener methods.
     */
    private OnDBActionListener mOnDBActionListener = this;
    /**
     * Shown when a removal is posted and hidden again in onDBCallLogRemoved.
     */
    private ProgressBar mProgress;

    /**
     * Visibility flags computed by applyState and read when the menu is created or prepared.
     * mNeedReapplyState records that a state change happened while no activity was attached, so
     * the next applyState call invalidates the menu even if it repeats the state.
     */
    private boolean mIsPhoneMenuGroupVisible, mIsAddContactActionVisible, mNeedReapplyState, mIsSelectOptionMenuVisible, mIsCancelOptionMenuVisible, mIsDeleteActionVisible;
    /**
     * Starting at SHOW_LIST means the first applyNormalState in onCreate, which yields EMPTY
     * because no adapter exists yet, counts as a change and invalidates the menu.
     */
    private int mCurrentState = STATE_SHOW_LIST;

    /**
     * Written by each CallLogAdapter constructor rather than by the fragment itself, and used by
     * getView for contact lookups.
     */
    private Context mContext;
    /**
     * 0 while the all-calls list is shown and 1 for the missed list; only switchCalls sets it.
     */
    private int mCurrentLogAdapterId;
    private SoftphoneManager mSoftphoneManager;
    private CallLogAdapter mCallLogAdapter;
    private ListImageLoader mAvatarListImageLoader;


    /**
     * @param item the specific Call Log record
     */
    private void showItemActions(CustomCallLog item){
    	// The other party of the call is chosen: the caller for incoming calls and the callee
    	// otherwise. Its number is used to look up a device contact, and the dialog offers to
    	// create a contact when none matches or to open the existing one when a lookup key is
    	// found.
    	String number = null;
    	String name = null;
    	final String lookupKey; 
    	
        if( item.getDirection() == CallDirection.Incoming ){
            number = item.getFrom().getClearUserName();
            name = item.getFrom().getDisplayName();
        }else {
            number = item.getTo().getClearUserName();
            name = item.getTo().getDisplayName();
        }        
        
        lookupKey = AndroidContactOperations.findLookupKeyForContactByNumber(getActivity(), number) ;

        // Both branches build a four-entry dialog whose positions line up: 0 is the contact
        // action, 1 raises event 1012 with the number, 2 deletes this row, and 3 (cancel) falls to
        // default and only dismisses.
        if(lookupKey == null){

            // Copied into finals so the anonymous click listener can capture them.
            final String finalName = name;
            final String finalNumber = number;
            final CustomCallLog finalItem = item;
            CharSequence[] items = {
                getString(R.string.create_contact),
                getString(R.string.edit_before_call),
                getString(R.string.delete_from_call_log),
                getString(android.R.string.cancel),
            };
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            AndroidContactOperations.callCreateNewContactActivity(getActivity(), finalName, finalNumber);
                            break;
                        case 1:
                            // Raises event 1012 through the softphone manager's event manager,
                            // carrying the number in the "number" extra of an otherwise empty
                            // Intent.
                            Intent intent = new Intent();
                            intent.putExtra("number", finalNumber);
                            mSoftphoneManager.getEventManager().raiseNewEvent(1012, intent);
                            break;
                        case 2:
                            mCheckedItemsList.add(finalItem);
                            // Deletes a single row by reusing the bulk path. The item is put in
                            // the checked list, and only the current adapter removes it from the
                            // database. The matches are copied out, so the list is emptied again
                            // for a later selection.
                            getCurrentAdapter().findElementsAndRemove(true);
                            // With false the other list only collects its matches and is redrawn;
                            // nothing is removed from it here, and the database callback later
                            // rebuilds both lists.
                            getLinkedAdapter().findElementsAndRemove(false);
                            mCheckedItemsList.clear();
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            // Drops the dialog title so only the option list shows; the feature request has to
            // come before show.
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();

    	} else{

            // Only the number is captured here, because the contact action uses the lookup key
            // instead of the name.
            final String finalNumber = number;
            final CustomCallLog finalItem = item;
            CharSequence[] items = {
                getString(R.string.show_contact),
                getString(R.string.edit_before_call),
                getString(R.string.delete_from_call_log),
                getString(android.R.string.cancel)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            AndroidContactOperations.callViewContactActivity(getActivity(), lookupKey);
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.putExtra("number", finalNumber);
                            mSoftphoneManager.getEventManager().raiseNewEvent(1012, intent);
                            break;
                        case 2:
                            mCheckedItemsList.add(finalItem);
                            // Same single-row delete as in the branch above: the item goes through
                            // the checked list and is removed only via the current adapter.
                            getCurrentAdapter().findElementsAndRemove(true);
                            getLinkedAdapter().findElementsAndRemove(false);
                            mCheckedItemsList.clear();
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();
            	
    	}
    }
    
    /**
     * Registers for call-log refresh requests before any view exists, selects the all-calls tab
     * and builds the avatar loader, whose processBitmap turns each Uri passed to displayImage into
     * a contact photo thumbnail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSoftphoneManager = SoftphoneManager.get(getActivity());
        mSoftphoneManager.getCallManager().setOnNeedToRefreshCallLogListListener(this);

        // Resets both tab flags and then selects the all-calls tab.
        for(int i = 0; i < mItemsChecked.length; i++){
            mItemsChecked[i] = false;
        }
        mItemsChecked[0] = true;

        mAvatarListImageLoader = new ListImageLoader(getActivity(), getResources().getDrawable(R.drawable.ic_contact_picture_holo_light)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((Uri)data);
            }
        };

        // With no adapters yet, isCurrentListEmpty is true, so this applies STATE_EMPTY and asks
        // the activity to redraw the menu.
        applyNormalState();
    }

    /**
     * Inflates the menu and applies the add-contact and delete flags; each item is touched only
     * when its visibility differs from its flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.call_log_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_add_contact);
        if (menuItem != null && mIsAddContactActionVisible != menuItem.isVisible()) {
            menuItem.setVisible(mIsAddContactActionVisible);
        }
        menuItem = menu.findItem(R.id.menu_remove_log);
        if (menuItem != null && mIsDeleteActionVisible != menuItem.isVisible()) {
            menuItem.setVisible(mIsDeleteActionVisible);
        }
    }

    /**
     * item_remove_log enters selection mode, item_cancel_log leaves it and drops the selection,
     * and menu_remove_log deletes the selection. The delete path leaves edit mode first;
     * findElementsAndRemove copies the matches out before the checked list is cleared, so the
     * clear does not affect the pending removal.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_remove_log:
                applyState(STATE_SELECT);
                mLvMissedCallLogs.refreshDrawableState();
                // Redrawing the rows makes their checkboxes appear, since isInEditMode is now
                // true.
                getCurrentAdapter().notifyDataSetChanged();
                break;
            case R.id.item_cancel_log:
                applyNormalState();
                clearCheckedList();
                getCurrentAdapter().notifyDataSetChanged();
                break;
            case R.id.menu_remove_log:
                applyNormalState();
                getCurrentAdapter().findElementsAndRemove(true);
                // The hidden list is only redrawn; only the current adapter sends the removal to
                // the database.
                getLinkedAdapter().findElementsAndRemove(false);
                clearCheckedList();
                getCurrentAdapter().notifyDataSetChanged();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after each invalidateOptionsMenu; applies the phone menu group and the select and
     * cancel item flags last set by applyState.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.phone_menu_group, mIsPhoneMenuGroupVisible);
        Utils.setMenuItemVisible(menu, R.id.item_remove_log, mIsSelectOptionMenuVisible);
        Utils.setMenuItemVisible(menu, R.id.item_cancel_log, mIsCancelOptionMenuVisible);
    }


    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Enabling the options menu here makes the host call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment the user can see rebuilds its lists, one second after resuming;
        // recreateAdapters returns early if the fragment has been detached by then.
        if (getUserVisibleHint()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreateAdapters();
                }
            }, 1000);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is on screen and is being hidden from the user while in edit mode,
        // edit mode ends and the selection is dropped.
        if (isVisible()) {
            if (!isVisibleToUser && isInEditMode()) {
                exitEditMode();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same rule on pause: a fragment that is paused while hidden from the user does not keep
        // its edit mode.
        if (!getUserVisibleHint() && isInEditMode()) {
            exitEditMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        RtuLog.i("CallLogFragment: show CallLog fragment");
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                switchCalls();
                update();
            }
        });
    }

    /*
     * called upon startup time of this fragment
     * runs in UI thread
     */
    private void update() {
        // Lists are rebuilt only once the Linphone connection exists and reports started;
        // otherwise the views keep whatever adapters they had, possibly none.
        if (mSoftphoneManager.getLinphoneConnection() != null && mSoftphoneManager.getLinphoneConnection().isLinphoneStarted()){
            // Read before the rebuild and used only for the debug log of the missed-call count.
            boolean missedCallsChecked = mItemsChecked[1];

            recreateAdapters();

            if (missedCallsChecked) {
                RtuLog.d("dbg", "have missed calls: " + mSoftphoneManager.getCallManager().getMissedCalls().size());
            }
        }
    }

    private void recreateAdapters() {
        // Guards the delayed and posted callers, which may run after the fragment has left its
        // activity.
        if (isDetached() || getActivity() == null) {
            return;
        }

        // Each list is copied, so changes made through an adapter never alter the call manager's
        // own list, and a later rebuild picks up the manager's current contents.
        List<CustomCallLog> currentList = new ArrayList<CustomCallLog>(mSoftphoneManager.getCallManager().getCalls());
        mCallLogAdapter = new CallLogAdapter(getActivity(), R.layout.call_log_item, currentList);
        mLvCallLogs.setAdapter(mCallLogAdapter);

        List<CustomCallLog> missedList = new ArrayList<CustomCallLog>(mSoftphoneManager.getCallManager().getMissedCalls());
        mMissedCallLogAdapter = new CallLogAdapter(getActivity(), R.layout.call_log_item, missedList);
        mLvMissedCallLogs.setAdapter(mMissedCallLogAdapter);

        // After the rebuild the state follows the new current list: SHOW_LIST when it has rows and
        // EMPTY otherwise, which also leaves edit mode.
        applyNormalState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_log_tab,container, false);
        mLvCallLogs = (ListView)v.findViewById(R.id.lvCallLog);
        mLvMissedCallLogs = (ListView)v.findViewById(R.id.lvMissedCallLog);

        mTbAllCalls = (TextView)v.findViewById(R.id.tbAllCalls);
        mTbMissedCalls = (TextView)v.findViewById(R.id.tbMissedCalls);

        mSelectAllButtonLayout = (RelativeLayout)v.findViewById(R.id.selectAllButtonLayout);
        mSelectAllButton = (Button)v.findViewById(R.id.selectAllButton);
        mCancelButton = (Button)v.findViewById(R.id.cancelButton);
        mProgress = (ProgressBar)v.findViewById(R.id.callLogProgress);

        // Cancel drops the selection, redraws the rows without checkboxes' marks and leaves edit
        // mode.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCheckedList();
                getCurrentAdapter().notifyDataSetChanged();
                applyNormalState();
            }
        });

        mSelectAllCheckBox = (CheckBox)v.findViewById(R.id.selectAllCheckBox);
        // Checking copies every row of the current list into the selection and moves to
        // STATE_ITEM_SELECTED; unchecking leaves the selection as it is. Either way the current
        // rows are redrawn so their checkboxes follow the selection.
        mSelectAllCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mCheckedItemsList = new ArrayList<CustomCallLog>(getCurrentAdapter().getItemsList());
                    applyState(STATE_ITEM_SELECTED);
                }
                getCurrentAdapter().notifyDataSetChanged();
            }
        });
        // Toggles the checkbox, so its listener fills the selection or redraws; when the box ends
        // up unchecked the selection is emptied.
        mSelectAllButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectAllCheckBox.isChecked())
                    applyState(STATE_ITEM_SELECTED);
                mSelectAllCheckBox.setChecked(!mSelectAllCheckBox.isChecked());
                if(!mSelectAllCheckBox.isChecked())
                    mCheckedItemsList.clear();
            }
        });

        mTbAllCalls.setOnClickListener(this);
        mTbMissedCalls.setOnClickListener(this);

        // Views start on the all-calls tab; the switchCalls posted from onStart then shows the
        // list that mItemsChecked selects.
        setActiveCallLog(true);
        checkItem(0, true);

        return v;
    }


    private void setActiveCallLog(boolean allCalls) {
        // The chosen tab gets a transparent background and the other tab the application
        // background colour.
        if (allCalls) {
            mTbAllCalls.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mTbMissedCalls.setBackgroundColor(getResources().getColor(R.color.application_bg));
        } else {
            mTbAllCalls.setBackgroundColor(getResources().getColor(R.color.application_bg));
            mTbMissedCalls.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private void checkItem(int position, boolean flag) {
        mItemsChecked[position] = flag;
    }

    // hides or shows the adapters as per selection
    private void switchCalls(){
        // The shown list becomes the current adapter and the hidden one the linked adapter. The
        // selection is emptied on every switch, and applyNormalState then sets the state from the
        // newly current list.
        if (mItemsChecked[1]) {
            mLvMissedCallLogs.setVisibility(View.VISIBLE);
            mLvCallLogs.setVisibility(View.GONE);
            mCurrentLogAdapterId = 1;
        } else {
            mLvMissedCallLogs.setVisibility(View.GONE);
            mLvCallLogs.setVisibility(View.VISIBLE);
            mCurrentLogAdapterId = 0;
        }

        //TODO check if we need to clear list before the call to applyNormalState
        mCheckedItemsList.clear();
        applyNormalState();
    }

    /**
     * Shows the select-all and cancel controls in edit mode,
     * and the all/missed call tabs otherwise.
     * @param isEditMode whether the list is in edit mode
     */
    private void setChooseLogsOptionsVisibility(boolean isEditMode){
        Utils.setViewVisibility(mTbAllCalls, (isEditMode? View.GONE : View.VISIBLE));
        Utils.setViewVisibility(mTbMissedCalls, (isEditMode? View.GONE : View.VISIBLE));
        Utils.setViewVisibility(mSelectAllButtonLayout, (isEditMode? View.VISIBLE : View.GONE));
        Utils.setViewVisibility(mCancelButton, (isEditMode? View.VISIBLE : View.GONE));
    }


    /**
     * Leaves edit mode for a caller outside the fragment, with the same steps as exitEditMode.
     */
    public void onBackPressed() {
        clearCheckedList();
        getCurrentAdapter().notifyDataSetChanged();
        applyNormalState();
    }

    /**
     * Converts the theme's listPreferredItemHeight into pixels with the display metrics, e.g. 64dp
     * on a screen of density 2 gives 128; the cast truncates any fraction.
     */
    private int getListPreferredItemHeight() {
        // Read the item height specified in the theme
        final TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                android.R.attr.listPreferredItemHeight, typedValue, true);
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) typedValue.getDimension(metrics);
    }

    /**
     * Both selection states count as edit mode; row checkboxes are shown only while this is true.
     */
    public boolean isInEditMode() {
        return (mCurrentState == STATE_SELECT || mCurrentState == STATE_ITEM_SELECTED);
    }

    private void applyState(int state) {
        // Out-of-range values fall back to STATE_EMPTY, e.g. applyState(7) behaves like
        // applyState(STATE_EMPTY).
        if (state < STATE_EMPTY || state > STATE_ITEM_SELECTED) {
            state = STATE_EMPTY;
        }
        // Holds whether the requested state equals the current one; the menu is invalidated below
        // only when it differs or a reapply is pending.
        boolean stateChanged = mCurrentState == state;
        mCurrentState = state;
        switch (mCurrentState) {
            // SHOW_LIST differs from EMPTY only in showing the select option, so selection is
            // offered only when the list has rows.
            case STATE_SHOW_LIST:
                mIsPhoneMenuGroupVisible = true;
                mIsAddContactActionVisible = true;
                mIsSelectOptionMenuVisible = true;
                mIsCancelOptionMenuVisible = false;
                mIsDeleteActionVisible = false;
                setChooseLogsOptionsVisibility(false);
                break;
            case STATE_SELECT:
                mIsPhoneMenuGroupVisible = false;
                mIsAddContactActionVisible = false;
                mIsSelectOptionMenuVisible = false;
                mIsCancelOptionMenuVisible = true;
                mIsDeleteActionVisible = false;
                setChooseLogsOptionsVisibility(true);
                break;
            case STATE_ITEM_SELECTED:
                mIsPhoneMenuGroupVisible = false;
                mIsAddContactActionVisible = false;
                mIsSelectOptionMenuVisible = false;
                mIsCancelOptionMenuVisible = true;
                mIsDeleteActionVisible = true;
                setChooseLogsOptionsVisibility(true);
                break;
            case STATE_EMPTY:
            default:
                mIsPhoneMenuGroupVisible = true;
                mIsAddContactActionVisible = true;
                mIsSelectOptionMenuVisible = false;
                mIsCancelOptionMenuVisible = false;
                mIsDeleteActionVisible = false;
                setChooseLogsOptionsVisibility(false);
                break;
        }
        // Invalidating makes the activity call onPrepareOptionsMenu again with the new flags.
        // Without an activity the request is kept in mNeedReapplyState and honoured by the next
        // applyState call.
        if (!stateChanged || mNeedReapplyState) {
            Activity activity = getActivity();
            if (activity == null) {
                mNeedReapplyState = true;
            } else {
                mNeedReapplyState = false;
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void applyNormalState() {
        // A non-empty current list gives SHOW_LIST; an empty or not-yet-created one gives EMPTY,
        // where the select action is hidden.
        if (!isCurrentListEmpty()) {
            applyState(STATE_SHOW_LIST);
        } else {
            applyState(STATE_EMPTY);
        }
    }

    /**
     * Returns null when the fragment is not attached, when no photo file exists
     * (FileNotFoundException is ignored), or on other I/O errors, which are printed.
     */
    private Bitmap loadContactPhotoThumbnail(Uri photoData) {
        if (!isAdded() || getActivity() == null) {
            return null;
        }

        Bitmap bm = null;

        try {
            Uri photoUri;
            // On Honeycomb and later the data is used as a full photo Uri; before that its string
            // form is appended to the contacts content Uri, followed by the photo directory.
            if (Utils.hasHoneycomb()) {
                photoUri = Uri.parse(photoData.toString());
            } else {
                photoUri = Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData.toString()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            InputStream photoDataStream = getActivity().getContentResolver().openInputStream(photoUri);
            bm = ListImageLoader.decodeBitmapFromStream(photoDataStream);

        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    private boolean isCurrentListEmpty() {
        CallLogAdapter adapter = getCurrentAdapter();
        // A missing adapter counts as empty, which is the case before the first rebuild.
        return adapter == null || adapter.getItemsList().isEmpty();
    }

    private void exitEditMode() {
        // Used when the fragment is hidden or paused: drops the selection, redraws and returns to
        // the list or empty state.
        clearCheckedList();
        getCurrentAdapter().notifyDataSetChanged();
        applyNormalState();
    }

    private void clearCheckedList() {
        mCheckedItemsList.clear();
        // Unchecking the select-all box fires its listener only if it was checked, and that
        // listener then redraws the current list.
        mSelectAllCheckBox.setChecked(false);
    }

    private void updateAfterRemove() {
        getCurrentAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // A tab click updates the tab colours and flags; switchCalls then swaps the visible list
        // and empties the selection.
        switch (v.getId()){
            case R.id.tbAllCalls:
                setActiveCallLog(true);
                checkItem(0, true);
                checkItem(1, false);
                break;
            case R.id.tbMissedCalls:
                setActiveCallLog(false);
                checkItem(1, true);
                checkItem(0, false);
                break;
        }

        switchCalls();
        // Both adapters are made together, and not before the first rebuild.
        if (getCurrentAdapter() != null) {
            getCurrentAdapter().notifyDataSetChanged();
            getLinkedAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns null before recreateAdapters first runs, so callers that dereference it need the
     * lists to have been built.
     */
    public CallLogAdapter getCurrentAdapter() {
        return mCurrentLogAdapterId == 1 ? mMissedCallLogAdapter : mCallLogAdapter;
    }
    
    /**
     * Returns the adapter of the hidden list; since mCurrentLogAdapterId is only ever 0 or 1, the
     * two getters always return different adapters.
     */
    public CallLogAdapter getLinkedAdapter(){
    	return mCurrentLogAdapterId == 0 ? mMissedCallLogAdapter : mCallLogAdapter;
    }

    @Override
    public void onDBCallLogRemoved() {
        mSoftphoneManager.getCallManager().rebuildLists();
        recreateAdapters();
        getCurrentAdapter().notifyDataSetChanged();
        getLinkedAdapter().notifyDataSetChanged();
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDBValueUpdated(boolean hasAnotherNewEntries) {
        // Called after a new-entry flag is written. When hasAnotherNewEntries is false and the
        // user sees this fragment, clearMissedCalls runs on the softphone manager's handler and
        // both lists are redrawn.
        if (!hasAnotherNewEntries && getUserVisibleHint()) {
            mSoftphoneManager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mSoftphoneManager.clearMissedCalls();
                    getCurrentAdapter().notifyDataSetChanged();
                    getLinkedAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onNeedToRefreshCallLogList() {
        // Registered with the call manager in onCreate. The rebuild touches views, so it is moved
        // onto the UI thread.
        Activity activity = getActivity();
        // the fragment may be detached when the refresh request arrives
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreateAdapters();
                }
            });
        }
    }




    // =================================
    // Call Log Adapter
    // =================================
    public class CallLogAdapter extends ArrayAdapter<CustomCallLog> {

        /**
         * Same list object as the one given to ArrayAdapter, so getItemsList returns exactly the
         * rows this adapter shows.
         */
        private List<CustomCallLog> mItems;

        /**
         * Bound to the thread that builds the adapter; it delays the new-entry clearing and posts
         * removals.
         */
        private Handler mHandler = new Handler();
        /**
         * Cached row subviews, stored as the row's tag so recycled rows skip the lookups; the
         * selection checkbox is not cached and is found again on every getView.
         */
        public class ViewHolder {
            LinearLayout contactInfo;
            public TextView info1;
            public TextView tvDate;
            public TextView info2;
            public TextView  tvTotalCalls;
            public QuickContactBadge ivIcon;
            public ImageView ivViewCallType1;
            public ImageView ivViewCallType2;
            public ImageView ivViewCallType3;
            public LinearLayout logItemView;
        }

        public List<CustomCallLog> getItemsList(){
            return mItems;
        }

        public CallLogAdapter(Context context, int textViewResourceId, List<CustomCallLog> objects) {
            super(context, textViewResourceId, objects);
            // Overwrites the fragment's mContext, so the adapter built last decides the context
            // used for contact lookups in getView.
            mContext = context;
            mItems = objects;

            // Debug output only: logs each grouped call's id and new-entry flag.
            for (CustomCallLog itemToLog : mItems) {
                RtuLog.d("Local Debug Log", "========== Adapter New Custom Call Log");
                for (LinphoneCallLog call : itemToLog.getCalls()) {
                    RtuLog.d("Local Debug Log", "Call id = " + call.getCallId() + " Is New Entry = " + call.isNewEntry());
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CustomCallLog item = mItems.get(position);

            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.call_log_item, null);
                holder = new ViewHolder();
                holder.logItemView = (LinearLayout)convertView.findViewById(R.id.callLogItemView);
                holder.info1 = (TextView) convertView.findViewById(R.id.tvInfo1);
                holder.info2 = (TextView) convertView.findViewById(R.id.tvInfo2);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                holder.tvTotalCalls = (TextView) convertView.findViewById(R.id.tvTotalCalls);
                holder.ivIcon = (QuickContactBadge) convertView.findViewById(android.R.id.icon);
                holder.ivViewCallType1 = (ImageView)convertView.findViewById(R.id.ivViewCallType1);
                holder.ivViewCallType2 = (ImageView)convertView.findViewById(R.id.ivViewCallType2);
                holder.ivViewCallType3 = (ImageView)convertView.findViewById(R.id.ivViewCallType3);
                holder.contactInfo = (LinearLayout) convertView.findViewById(R.id.contactInfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A row flagged new is tinted grey. While the fragment is visible, one second later
            // each of its new calls is marked seen in memory and its is-new column set to 0 in the
            // database, keyed by call id, with the result reported to onDBValueUpdated.
            if (item.isNewEntry()) {
                holder.logItemView.setBackgroundColor(0xFFDFDFDF);
                if (getUserVisibleHint()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (LinphoneCallLog call : item.getCalls()) {
                                if (call.isNewEntry()) {
                                    call.setIsNewEntry(false);
                                    mSoftphoneManager.getCallManager().updateDBIntegerValue(call,
                                            CallLogEntry.COLUMN_NAME_IS_NEW_ENTRY, CallLogEntry.COLUMN_NAME_CALL_ID, call.getCallId(), 0, mOnDBActionListener);

                                }
                            }
                        }
                    }, 1000);
                }
            } else {
                holder.logItemView.setBackgroundColor(0xFFFFFFFF);
            }


            final CheckBox selectCheckBox = (CheckBox) convertView.findViewById(R.id.selectLogCheckBox);
            convertView.setFocusable(true);
            // Row checkboxes appear only in edit mode.
            if (isInEditMode()) {
                selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                selectCheckBox.setVisibility(View.GONE);
            }
            // The listener is replaced before setChecked below, so the programmatic check of a
            // recycled row runs this new listener, and only when the checked state actually
            // changes. Each call first drops any entry with this row's call id, so this path keeps
            // at most one entry per call in the selection.
            selectCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    findElementPositionAndRemove(item);

                    if(isChecked) {
                        mCheckedItemsList.add(item);
                        applyState(STATE_ITEM_SELECTED);
                        // When every row is selected, e.g. the third of three rows, the select-all
                        // box is checked, and its listener replaces the selection with a copy of
                        // all rows.
                        if(mCheckedItemsList.size() == mItems.size()) {
                            mSelectAllCheckBox.setChecked(true);
                        }
                    } else {
                        // Unchecking the last selected row in edit mode falls back to
                        // STATE_SELECT, which hides the delete action.
                        if(mCheckedItemsList.isEmpty()&& isInEditMode()) {
                            applyState(STATE_SELECT);
                        }

                        // The select-all listener only redraws when unchecked, so the other
                        // selected rows stay selected.
                        if(mSelectAllCheckBox.isChecked()){
                            mSelectAllCheckBox.setChecked(false);
                        }
                    }
                }
            });

            // Restores the checkbox from the selection; contains relies on CustomCallLog's equals,
            // while the listener above matches by call id.
            if(mCheckedItemsList.contains(item)) {
                selectCheckBox.setChecked(true);
            } else {
                selectCheckBox.setChecked(false);
            }


            // In edit mode a tap toggles the row's checkbox; otherwise it opens CallDetailActivity
            // with the row position and whether the missed list is shown.
            holder.contactInfo.setOnClickListener(new View.OnClickListener() {  // OpenContact
                @Override
                public void onClick(View v) {
                    if(isInEditMode()) {
                        selectCheckBox.setChecked(!selectCheckBox.isChecked());
                    }else {
                        boolean missedCallsChecked = mItemsChecked[1];
                        Intent intent = new Intent(getActivity(), CallDetailActivity.class);
                        intent.putExtra("CALL_LOG", position);
                        intent.putExtra("CALL_LOG_USE_MISSED", missedCallsChecked);
                        startActivity(intent);
                    }
                }
            });
            // Returning true consumes the long press so no click follows it.
            holder.contactInfo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemActions(item);
                    return true;
                }
            });

            if (item != null) {
                // Optional views are hidden first so a recycled row shows only what this item sets
                // below.
                holder.ivViewCallType2.setVisibility(View.GONE);
                holder.ivViewCallType3.setVisibility(View.GONE);
                holder.tvDate.setVisibility(View.GONE);
                holder.tvTotalCalls.setVisibility(View.GONE);

                // Display participant on top
                LinphoneAddress participant;
                CallDirection dir = item.getDirection();

                // Incoming calls show the caller and others the callee; info2 holds the bare
                // number.
                if( dir == CallDirection.Incoming){
                    participant = item.getFrom();
                } else {
                    participant = item.getTo();
                }

                holder.info2.setText(participant.getClearUserName());

                String name = AndroidContactOperations.findDisplayNameForContactByNumber(mContext,participant.getClearUserName());
                if(name == null) {
                    // Without a matching contact the number doubles as the display name.
                    name = participant.getClearUserName();
                }
                holder.info1.setText(name);

                // load avatar
                final String number = participant.getClearUserName();
                final Uri imageUri = AndroidContactOperations.findImageUriForContactByNumber(mContext, number);
                if(imageUri != null) {
                    mAvatarListImageLoader.displayImage(imageUri, holder.ivIcon);
                } else {
                    mAvatarListImageLoader.displayImage(null, holder.ivIcon);
                }

                // With lazy lookup set to true, the badge looks up the contact only when it is
                // tapped.
                holder.ivIcon.assignContactFromPhone(number, true);

                // date & time
                long date = item.getTimestamp();
                // A zero timestamp hides the date; otherwise it is shown relative to now at minute
                // resolution, e.g. a call five minutes old reads as "5 minutes ago" in English.
                if( date != 0 ){
                    String niceDate = (String) DateUtils.getRelativeTimeSpanString(date,
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS);

                    holder.tvDate.setVisibility(View.VISIBLE);
                    holder.tvDate.setText(niceDate);
                } else {
                    holder.tvDate.setVisibility(View.GONE);
                }

                // Up to three type icons show the first three calls, and the total appears in
                // parentheses only from four calls on, e.g. 2 calls give two icons and no count, 5
                // calls give three icons and "(5)".
                int count = item.getCallsCount();
                if( count < 4 ){
                    holder.tvTotalCalls.setVisibility(View.GONE);
                } else {
                    holder.tvTotalCalls.setVisibility(View.VISIBLE);
                    holder.tvTotalCalls.setText("(" + String.valueOf(count) + ")");
                }

                holder.ivViewCallType2.setVisibility(View.GONE);
                holder.ivViewCallType3.setVisibility(View.GONE);

                // setCallTypeIcon returns without change when getCall yields null.
                setCallTypeIcon(holder.ivViewCallType1, item.getCall(0));
                if( count > 1 ) {
                    holder.ivViewCallType2.setVisibility(View.VISIBLE);
                    setCallTypeIcon(holder.ivViewCallType2, item.getCall(1));
                }
                if( count > 2 ) {
                    holder.ivViewCallType3.setVisibility(View.VISIBLE);
                    setCallTypeIcon(holder.ivViewCallType3, item.getCall(2));
                }

            }
            return convertView;
        }

        /**
         * Incoming calls map to missed (aborted or missed), declined, or incoming icons; outgoing
         * calls get the error icon only when aborted with a reason other than None, and the
         * outgoing icon otherwise.
         */
        private void setCallTypeIcon( ImageView imageView, LinphoneCallLog call ){
            if( call == null || imageView == null )
                return;

            if( call.getDirection() == CallDirection.Incoming ){

                if( (call.getStatus() == LinphoneCallLog.CallStatus.Aborted) ||  (call.getStatus() == LinphoneCallLog.CallStatus.Missed) ){
                    imageView.setImageResource(R.drawable.ic_calllog_missed);
                } else if( call.getStatus() == LinphoneCallLog.CallStatus.Declined ){
                    imageView.setImageResource(R.drawable.ic_calllog_declined);
                } else {
                    imageView.setImageResource(R.drawable.ic_calllog_incoming);
                }

            } else {

                if( (call.getStatus() == LinphoneCallLog.CallStatus.Aborted) && (call.getReason() != LinphoneCallLog.CallReason.None) ){
                    imageView.setImageResource(R.drawable.ic_calllog_error);
                } else {
                    imageView.setImageResource(R.drawable.ic_calllog_outgoing);
                }

            }
        }

        /**
         * For each selected row, takes the first item of this adapter with the same call id.
         * Nothing is taken out of mItems here; the lists change only when the database callback
         * rebuilds the adapters. With removeFromDB false the matches are only collected and both
         * lists redrawn.
         */
        public void findElementsAndRemove(boolean removeFromDB) {
            final ArrayList<CustomCallLog> logsToRemoveFromDB = new ArrayList<CustomCallLog>();

            for (CustomCallLog logToRemove : mCheckedItemsList) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getCallId() == logToRemove.getCallId()) {
                        logsToRemoveFromDB.add(mItems.get(i));
                        break;
                    }
                }
            }

            getCurrentAdapter().notifyDataSetChanged();
            getLinkedAdapter().notifyDataSetChanged();

            if(removeFromDB){
                // Posted to this adapter's handler, so it runs after the current click or dialog
                // handling returns; the progress bar stays up until onDBCallLogRemoved hides it.
                // The separate local list is what survives the caller clearing mCheckedItemsList
                // right after this call.
                Runnable removeLogs = new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.VISIBLE);
                        mSoftphoneManager.getCallManager().removeRecords(logsToRemoveFromDB, mOnDBActionListener);
                        logsToRemoveFromDB.clear();
                    }
                };
                mHandler.post(removeLogs);
            }
        }

        /** remove an element from the checked items list
         *
         * @param item the element to be removed
         * @return true if the element was found and removed
         */
        private boolean findElementPositionAndRemove(CustomCallLog item) {
            boolean elementsFound = false;

            // Only the first entry with the same call id is removed, and the search stops there.
            for(int i=0; i < mCheckedItemsList.size(); i++) {
                if( mCheckedItemsList.get(i).getCallId() == item.getCallId() ){
                    mCheckedItemsList.remove(i);
                    elementsFound = true;
                    break;
                }
            }
            return elementsFound;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

}
