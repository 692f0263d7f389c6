/*
 * Shows one contact from the Android contacts provider: a photo, the name, the phone numbers with
 * call and video-call buttons, and lists of companies, e-mail addresses and Jabber IDs, with menu
 * actions to edit, delete, star and unstar the contact and to set or remove its ringtone.
 * setContact stores the contact URI, hands it to the image loader and restarts the cursor loaders;
 * onCreateLoader builds each query from mContactUri and the nested query interfaces, and
 * onLoadFinished fills the matching layout. The raw-contacts loader collects data rows whose
 * account type and MIME type match app resources into mRtuclientIds, and that map decides which
 * menu items show and what edit and delete act on. Phone numbers shown are gathered in
 * mAffectedNumbers so that a delete can clear cached display names for them. setContact needs the
 * image loader from onCreate and the views from onCreateView, so it is first called from
 * onActivityCreated.
 */
package ru.beldavo.rtuprototype;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.MusicSelector;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

/**
 * Acts as its own loader callback, so every restartLoader call passes this and each result returns
 * through onLoadFinished, told apart by the loader ID.
 */
public class ContactDetailFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ContactDetailFragment";

    /**
     * Bundle key used both by newInstance for the argument URI and by onSaveInstanceState for the
     * current URI; onActivityCreated reads whichever bundle applies.
     */
    public static final String EXTRA_CONTACT_URI =
            "com.example.android.contactslist.ui.EXTRA_CONTACT_URI";

    /**
     * URI used by every query, photo load, star update and ringtone read or write; it is the
     * argument as given on Honeycomb and later, and the URI returned by lookupContact on older
     * releases.
     */
    private Uri mContactUri;

    private MenuItem mFavoriteContactMenuItem;

    private MenuItem mUnfavoriteContactMenuItem;

    private MenuItem mEditContactMenuItem;

    private MenuItem mDeleteContactMenuItem;

    private MenuItem mChangeRingtoneMenuItem;

    private MenuItem mRemoveRingtoneMenuItem;

    private ListImageLoader mImageLoader;

    private ImageView mImageView;

    private TextView mEmptyView;

    private LinearLayout mPhonesLayout;
    
    private LinearLayout mCompanyLayout;
    
    private LinearLayout mEmailLayout;
    
    private LinearLayout mJabberLayout;

    private TextView mContactName;

    /**
     * STARRED value from the last detail load, true only when the column reads "1";
     * isFavoriteContact returns it to choose which of the two favorite items is visible.
     */
    private boolean mIsStarred;

    private boolean mIsTwoPaneLayout;

    /**
     * Set in onActivityCreated from SoftphoneManager; while false, onCreateOptionsMenu hides both
     * favorite items and onResume leaves them untouched.
     */
    private boolean mIsSupportFavoriteContacts;

    /**
     * Reset to false in onCreate and only ever switched to true, by the phones loader, once
     * isRtuClientContact reports true for one phone data row; after that the check is skipped for
     * the remaining rows.
     */
    private boolean mIsRtuclient;

    /**
     * Keyed by raw contact ID, so a raw contact with several matching data rows is stored once,
     * with its first matching row; filled by the raw-contacts loader and shrunk only by a delete
     * chosen from the picker dialog. An empty map hides the edit, delete and ringtone items.
     */
    private Map<Long, RtuClientId> mRtuclientIds = new HashMap<Long, RtuClientId>();
    
    private ImageView mRtuClientIcon;
    
    /**
     * Snapshot of mRtuclientIds values rebuilt at the start of onOptionsItemSelected and in
     * checkIfContactExist; the dialog click handlers index it with the clicked position, so it
     * must keep the same order as the names array that built the dialog.
     */
    private ArrayList<RtuClientId> mValues;
    
    /**
     * Numbers shown by the phones loader, added on every phones load and emptied only after a
     * delete has cleared the display-name cache for them.
     */
    private HashSet<String> mAffectedNumbers = new HashSet<String>();

    /**
     * Queries used by the loaders.
     */
    public interface ContactDetailQuery {
        /**
         * Each query interface has its own ID; onCreateLoader and onLoadFinished switch on these
         * IDs to pair a loader with its projection and its result handling.
         */
        final static int QUERY_ID = 1;

        /**
         * The ID, DISPLAY_NAME and STARRED constants below are positions in this array, so
         * reordering the columns means changing them too.
         */
        @SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED,
        };

        final static int ID = 0;

        final static int DISPLAY_NAME = 1;

        final static int STARRED = 2;
    }

    public interface ContactAddressQuery {
        final static int QUERY_ID = 2;

        /**
         * For postal data rows DATA1 holds the formatted address, DATA2 the type and DATA3 the
         * custom label, matching the ADDRESS, TYPE and LABEL positions.
         */
        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA1,
                Data.DATA2,
                Data.DATA3,
        };

        final static int ID = 0;

        final static int ADDRESS = 1;

        final static int TYPE = 2;

        final static int LABEL = 3;

        /**
         * Filters the contact's data rows down to postal addresses by MIME type; the same pattern
         * is used for phones, companies and e-mails.
         */
        final static String SELECTION = Data.MIMETYPE + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
    }

    public interface ContactPhoneQuery {
        final static int QUERY_ID = 3;

        /**
         * For phone data rows DATA1 is the number, DATA2 the type and DATA3 the custom label.
         */
        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA1,
                Data.DATA2,
                Data.DATA3,
        };

        final static int ID = 0;

        final static int PHONE_NUMBER = 1;

        final static int TYPE = 2;

        final static int LABEL = 3;

        final static String SELECTION = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
    }
    
    public interface ContactCompanyQuery {
        final static int QUERY_ID = 4;

        /**
         * For organization rows DATA1 is the company name, read through the COMPANY position.
         */
        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA1,
        };

        final static int ID = 0;

        final static int COMPANY = 1;

        final static String SELECTION = Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'";
    }
    
    public interface ContactEmailQuery {
        final static int QUERY_ID = 5;

        /**
         * For e-mail rows DATA1 is the address, read through the ADDRESS position.
         */
        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA1,
        };

        final static int ID = 0;

        final static int ADDRESS = 1;

        final static String SELECTION = Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";
    }
    
    public interface ContactJabberQuery {
        final static int QUERY_ID = 6;

        final static String[] PROJECTION = {
                Data._ID,
                Data.DATA1,
        };

        final static int ID = 0;

        final static int JID = 1;

        /**
         * Keeps only instant-messaging rows whose DATA5 column, the protocol, equals the Jabber
         * protocol code; the int constant is concatenated as its decimal text inside quotes.
         */
        final static String SELECTION = Data.MIMETYPE + "='" + Im.CONTENT_ITEM_TYPE + "'" + " AND " + Data.DATA5 + "='"
                + Im.PROTOCOL_JABBER + "'";
    }

    public interface ContactRawContactsQuery {
        final static int QUERY_ID = 7;

        /**
         * The query runs on the contact's data directory, so each row is one data row and _ID is
         * that data row's ID, later stored as dataId; the display-name column is
         * DISPLAY_NAME_PRIMARY from Honeycomb on and DISPLAY_NAME before that.
         */
        final static String[] PROJECTION = {
                RawContacts._ID,
                Data.RAW_CONTACT_ID,
                RawContacts.ACCOUNT_TYPE,
                Utils.hasHoneycomb() ? Data.DISPLAY_NAME_PRIMARY : Data.DISPLAY_NAME,
                Data.MIMETYPE,
        };

        final static int ID = 0;
        
        final static int RAW_CONTACT_ID = 1;
        
        final static int ACCOUNT_TYPE = 2;
        
        final static int DISPLAY_NAME = 3;
        
        final static int MIME_TYPE = 4;

        /**
         * No selection, so every data row of the contact is returned and onLoadFinished filters by
         * account type and MIME type itself.
         */
        final static String SELECTION = null;
    }
    
    /**
     * Request codes and result extras
     */
    public static final int EDIT_REQUEST = 101;
    
    /**
     * Request code for the ringtone picker started through MusicSelector; a RESULT_OK reply writes
     * the picked URI as the contact's ringtone.
     */
    public static final int CHANGE_RINGTONE = 102;

    /**
     * FLAG_EDITED and FLAG_DELETED are the values expected under EXTRA_FLAG in the editor's
     * result: deleted finishes the host activity, edited reloads the same contact.
     */
    public static final String FLAG_EDITED = "edited";

    public static final String FLAG_DELETED = "deleted";

    public static final String EXTRA_FLAG = "flag";

    /**
     * One matching raw contact: its raw contact ID, the ID of the matching data row (used to open
     * the editor and to check the contact still exists) and the display name read from the loader
     * row.
     */
    public static class RtuClientId {
        
        public RtuClientId(long rawId, String dataId, String displayName) {
            this.dataId = dataId;
            this.rawId = rawId;
            this.displayName = displayName;
        }
        
        public final String dataId;
        
        /**
         * Boxed Long, so the delete dialog compares raw IDs with equals rather than by reference.
         */
        public final Long rawId;
        
        public final String displayName;

        /**
         * Queries the raw contact row directly instead of using the stored displayName; the
         * alternative name is chosen only when display-name modes are available and the softphone
         * setting asks for it, otherwise the primary display name is read.
         */
        public String getRawDisplayName(Context context) {
            String displayName = null;
            Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
                    String.valueOf(rawId));
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.DISPLAY_NAME_ALTERNATIVE
            };
            // A missing raw contact gives an empty or null cursor, and displayName then stays null
            // until the fallback below.
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    if (!Utils.isDisplayNameModesAvailable()) {
                        displayName = c.getString(c
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        
                    } else if (SoftphoneManager.get(context).getSettings()
                            .useAlternativeDisplayName()) {
                        displayName = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME_ALTERNATIVE));
                        
                    } else {
                        displayName = c.getString(c
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even when a column read throws.
                Utils.closeCursor(c);
            }
            // Substitutes the literal "(null)" so the picker dialog's names array never holds a
            // null entry.
            if (displayName == null) {
                displayName = "(null)";
            }
            return displayName;
        }
    }

    /**
     * Passing the URI through the arguments bundle lets the system recreate the fragment with the
     * same contact; onActivityCreated reads it back when there is no saved state.
     */
    public static ContactDetailFragment newInstance(Uri contactUri) {
        final ContactDetailFragment fragment = new ContactDetailFragment();

        // Create a new Bundle and put the URI in it
        final Bundle b = new Bundle();
        b.putParcelable(EXTRA_CONTACT_URI, contactUri);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Pre-Honeycomb releases resolve the lookup URI through lookupContact, a provider query run on
     * the calling thread. A non-null argument shows the photo view and restarts the loaders; a
     * null argument hides the photo, shows the empty text, clears the phone rows and the name and
     * hides the edit item.
     */
    public void setContact(Uri contactLookupUri) {
        if (Utils.hasHoneycomb()) {
            mContactUri = contactLookupUri;

        } else {
            mContactUri = Contacts.lookupContact(getActivity().getContentResolver(),
                    contactLookupUri);
        }

        if (contactLookupUri != null) {
            // The image loader calls back into processBitmap, which this fragment overrides to run
            // loadContactPhoto on the stored URI.
            mImageLoader.displayImage(mContactUri, mImageView);
            mImageView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(true);
            }

            // Start the loaders that read the contact's data
            getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            // restartLoader rather than initLoader, so a second call, such as the reload after an
            // edit, drops the old cursors and queries again instead of reusing cached results.
            getLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactCompanyQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactEmailQuery.QUERY_ID, null, this);
            getLoaderManager().restartLoader(ContactJabberQuery.QUERY_ID, null, this);
            // The raw-contacts load adds to mRtuclientIds without clearing it, so entries found by
            // an earlier load are kept.
            getLoaderManager().restartLoader(ContactRawContactsQuery.QUERY_ID, null, this);

        } else {
            mImageView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mPhonesLayout.removeAllViews();
            if (mContactName != null) {
                mContactName.setText("");
            }
            if (mEditContactMenuItem != null) {
                mEditContactMenuItem.setVisible(false);
            }
        }
    }
    
    /**
     * Refreshes the ringtone title and the favorite items because either may have changed while
     * another activity was in front; the null checks cover a resume that comes before
     * onCreateOptionsMenu has stored the items.
     */
    @Override
    public void onResume() {
        setChangeRingtoneOptionVisibility();
        if (mIsSupportFavoriteContacts && mFavoriteContactMenuItem != null && mUnfavoriteContactMenuItem != null) {
            if (isFavoriteContact()) {
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
            } else {
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
            }
        }
        super.onResume();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
    
        // Resource flag for the two-pane layout; it decides whether the name goes into
        // mContactName or into the activity title.
        mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
        mIsRtuclient = false;
        
        setHasOptionsMenu(true);

        // Anonymous subclass whose processBitmap treats the data object as a contact URI and loads
        // the photo for it; the drawable passed in is the default contact picture.
        mImageLoader = new ListImageLoader(getActivity(), getResources().getDrawable(
                R.drawable.ic_contact_picture_180_holo_light)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto((Uri) data);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three section titles start hidden and each loader shows its title only after adding
        // at least one non-empty entry.
        final View detailView = inflater.inflate(R.layout.contact_detail_fragment, container, false);
        mImageView = (ImageView) detailView.findViewById(R.id.contact_image);
        mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);
        detailView.findViewById(R.id.companies_title).setVisibility(View.GONE);
        detailView.findViewById(R.id.emails_title).setVisibility(View.GONE);
        detailView.findViewById(R.id.jabbers_title).setVisibility(View.GONE);
        mPhonesLayout = (LinearLayout) detailView.findViewById(R.id.contact_phones_layout);
        mCompanyLayout = (LinearLayout) detailView.findViewById(R.id.contact_companies_layout);
        mEmailLayout = (LinearLayout) detailView.findViewById(R.id.contact_emails_layout);
        mJabberLayout = (LinearLayout) detailView.findViewById(R.id.contact_jabbers_layout);
        // contact_name is looked up only in two-pane mode, so mContactName stays null otherwise;
        // setContact and onLoadFinished check for that.
        if (mIsTwoPaneLayout) {
            mContactName = (TextView) detailView.findViewById(R.id.contact_name);
            mContactName.setVisibility(View.VISIBLE);
        }
        mRtuClientIcon = (ImageView) detailView.findViewById(R.id.rtuclient_icon);
        // Hidden until the raw-contacts loader finds the first matching row.
        mRtuClientIcon.setVisibility(View.GONE);
        return detailView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Check whether favorite contacts are supported
        mIsSupportFavoriteContacts = SoftphoneManager.get(getActivity()).isSupportFavoriteContacts();
        // Check savedInstanceState to see if the contacts URI was previously saved. If it has,
        // grab that instead.
        if (savedInstanceState == null) { // If we have no saved details, get the details from the arguments.
            final Uri contactUri = getArguments() != null ? (Uri) getArguments().getParcelable(
                    EXTRA_CONTACT_URI) : null;
            setContact(contactUri);

        } else { // We have saved details. Use them.
        	// The saved URI is the one mContactUri held before, already resolved on older
        	// releases, and setContact starts the loaders again from it.
        	setContact((Uri) savedInstanceState.getParcelable(EXTRA_CONTACT_URI));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK edit reply with a flag extra is acted on; any other reply leaves the
        // screen as it is.
        if (requestCode == EDIT_REQUEST && resultCode == Activity.RESULT_OK ) {
            if (data != null) {
                String flag = data.getStringExtra(EXTRA_FLAG);
                if (flag != null && flag.equals(FLAG_DELETED)) {
                    // a contact has been deleted so we finish the activity.
                    getSherlockActivity().finish();

                } else if (flag != null && flag.equals(FLAG_EDITED)) {
                    setContact(mContactUri);
                }
            }
        } else if (requestCode == CHANGE_RINGTONE && resultCode == Activity.RESULT_OK) {
            // Writes the picked URI as the personal ringtone of mContactUri, then updates the menu
            // title from set to change and shows the remove item.
            final Uri uri = data.getData();
            Utils.setPersonalRingtone(getActivity(), uri, mContactUri);
            setChangeRingtoneOptionVisibility();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current URI so onActivityCreated can reload the same contact after
        // recreation.
        outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle stays true for edit and delete; the other items take the value returned by the
        // superclass.
        final int itemId = item.getItemId();
        boolean handle = true;
        
        // Rebuilt on every menu action so it reflects the map as the loaders last left it.
        mValues = new ArrayList<RtuClientId>(mRtuclientIds.values());
        
        if (itemId == R.id.menu_edit_contact) {
            // One matching raw contact opens its editor for a result, so onActivityResult can
            // reload or finish; with more than one, a dialog lists names from getRawDisplayName in
            // mValues order and opens the chosen editor without a result. onCreateOptionsMenu
            // hides this item when the map is empty.
            if (mValues.size() == 1) {
                AndroidContactOperations.startRtuClientEditActivityForResult(this,
                        mValues.get(0).dataId, EDIT_REQUEST);
            } else {
                String[] contactNames = new String[mValues.size()];
                int index=0;
                for (RtuClientId clientId : mValues) {
                    contactNames[index++] = clientId.getRawDisplayName(getActivity());
                }
                // The names array and mValues are built from the same list in the same order, so
                // the clicked index which points at the right entry.
                AlertDialog.Builder selectConcreteContactBuilder = new AlertDialog.Builder(getActivity());
                selectConcreteContactBuilder.setItems(contactNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String dataId = mValues.get(which).dataId;
                        AndroidContactOperations.startRtuClientEditActivity(getActivity(), dataId);
                        dialog.dismiss();
                    };
                });
                AlertDialog selectConcreteContact = selectConcreteContactBuilder.create();
                selectConcreteContact.show();
            }
        } else if (itemId == R.id.menu_delete_contact) {
            if (mValues.size() == 1) {
                // Marks the single raw contact for deletion, clears the display-name cache for its
                // shown numbers and empties mValues, which makes the size check below finish the
                // activity; mRtuclientIds itself is not changed on this path.
                AndroidContactOperations.markToDeleteContact(
                        getActivity(), String.valueOf(mValues.get(0).rawId));
                AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                mValues.remove(0);
                mAffectedNumbers.clear();
            } else {
                String[] contactNames = new String[mValues.size()];
                int index=0;
                for (RtuClientId clientId : mValues) {
                    contactNames[index++] = clientId.getRawDisplayName(getActivity());
                }
                AlertDialog.Builder selectConcreteContactBuilder = new AlertDialog.Builder(getActivity());
                selectConcreteContactBuilder.setItems(contactNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the chosen raw contact, then removes its map entry by matching
                        // raw IDs; the loop breaks right after removing so it never keeps
                        // iterating the key set once it has been changed.
                        String rawId = String.valueOf(mValues.get(which).rawId);
                        AndroidContactOperations.markToDeleteContact(getActivity(), rawId);
                        for (Long id : mRtuclientIds.keySet()) {
                            if (mValues.get(which).rawId.equals(mRtuclientIds.get(id).rawId)) {
                                mRtuclientIds.remove(id);
                                mValues.remove(which);
                                break;
                            }
                        }
                        AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
                        mAffectedNumbers.clear();
                        dialog.dismiss();
                    };
                });
                AlertDialog selectConcreteContact = selectConcreteContactBuilder.create();
                selectConcreteContact.show();
            }
            // Runs right after the dialog is shown and before any choice, so with several entries
            // it does not finish here; with one entry mValues was just emptied and the activity
            // closes.
            if (mValues.size() == 0) {
                getActivity().finish();
            }
        } else {
            // Ringtone and favorite items fall through to the superclass call below, whose return
            // value becomes the result.
            if (itemId == R.id.menu_change_ringtone) {
                // The picker reply comes back to onActivityResult under CHANGE_RINGTONE.
                MusicSelector.startActivityForResult(this, CHANGE_RINGTONE);
            } else if (itemId == R.id.menu_remove_ringtone) {
                // A null ringtone clears the contact's custom ringtone; the title then reads set
                // again and the remove item hides.
                Utils.setPersonalRingtone(getActivity(), null, mContactUri);
                setChangeRingtoneOptionVisibility();
            } else if (itemId == R.id.menu_favorite) {
                // Menu items are flipped at once rather than waiting for the detail load;
                // mIsStarred is not changed here and is next set from the STARRED column when the
                // detail loader delivers again.
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
                // Writes STARRED as "1" on the contact row, then marks each matching raw contact
                // in the mValues snapshot as edited.
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsContract.Contacts.STARRED, "1");
                getActivity().getContentResolver().update(mContactUri, contentValues, null, null);
                for (RtuClientId clientId : mValues) {
                    AndroidContactOperations.markToEditContact(getActivity(), clientId.rawId);
                }
            } else if (itemId == R.id.menu_unfavorite) {
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
                // Same as starring but writes "0" and swaps the items back.
                ContentValues contentValues = new ContentValues();
                contentValues.put(ContactsContract.Contacts.STARRED, "0");
                getActivity().getContentResolver().update(mContactUri, contentValues, null, null);
                for (RtuClientId clientId : mValues) {
                    AndroidContactOperations.markToEditContact(getActivity(), clientId.rawId);
                }
            }
            handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the return from an editor opened without a result, to
        // leave the screen if its contact has gone.
        checkIfContactExist();
    }
    
    /**
     * Acts only when exactly one matching raw contact is known: it builds the data-row URI from
     * its dataId, and a null answer from getRtuClientContact means the row is gone, so the
     * activity finishes and PhoneActivity is opened. On the first start the loaders have not
     * delivered yet, the map is empty and nothing happens.
     */
    private void checkIfContactExist() {
        mValues = new ArrayList<RtuClientId>(mRtuclientIds.values());
        if (mValues != null && mValues.size() == 1
                && AndroidContactOperations.getRtuClientContact(
                        getActivity(), Uri.parse(Data.CONTENT_URI + "/" + mValues.get(0).dataId)) == null) {
            getActivity().finish();
            Intent intent = new Intent(getActivity(), PhoneActivity.class);
            getActivity().startActivity(intent);
        }
    }
    
    private boolean isFavoriteContact() {
        return mIsStarred;
    }

    /**
     * Also rerun after each supportInvalidateOptionsMenu call from the detail and raw-contacts
     * loads, so item visibility follows the latest mIsStarred and mRtuclientIds.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_detail_menu, menu);
        mFavoriteContactMenuItem = menu.findItem(R.id.menu_favorite);
        mUnfavoriteContactMenuItem = menu.findItem(R.id.menu_unfavorite);
        mEditContactMenuItem = menu.findItem(R.id.menu_edit_contact);
        mDeleteContactMenuItem = menu.findItem(R.id.menu_delete_contact);
        mChangeRingtoneMenuItem = menu.findItem(R.id.menu_change_ringtone);
        mRemoveRingtoneMenuItem = menu.findItem(R.id.menu_remove_ringtone);
        if (mIsSupportFavoriteContacts) {
            if (isFavoriteContact()) {
                mFavoriteContactMenuItem.setVisible(false);
                mUnfavoriteContactMenuItem.setVisible(true);
            } else {
                mFavoriteContactMenuItem.setVisible(true);
                mUnfavoriteContactMenuItem.setVisible(false);
            }
        } else {
            mFavoriteContactMenuItem.setVisible(false);
            mUnfavoriteContactMenuItem.setVisible(false);
        }
        if (mRtuclientIds.isEmpty()) {
            mEditContactMenuItem.setVisible(false);
            mDeleteContactMenuItem.setVisible(false);
            mChangeRingtoneMenuItem.setVisible(false);
            mRemoveRingtoneMenuItem.setVisible(false);
        } else {
            mEditContactMenuItem.setVisible(true);
            mDeleteContactMenuItem.setVisible(true);
            // The change-ringtone item appears only for a contact with a phone number;
            // hasPhoneNumber queries the provider here, on the calling thread.
            if (hasPhoneNumber()) {
                mChangeRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setVisible(false);
            }
            // Sets the change item's title and the remove item's visibility from the contact's
            // current ringtone.
            setChangeRingtoneOptionVisibility();
        }
    }
    
    /**
     * Queries the contact row with all columns and parses HAS_PHONE_NUMBER from its string form;
     * it returns true at the first row with a value above zero, and false for a null cursor or no
     * rows.
     */
    private boolean hasPhoneNumber() {
        boolean hasPhoneNumber = false;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(mContactUri,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    hasPhoneNumber = Integer.parseInt(cursor.getString(
                            cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0;
                    if (hasPhoneNumber) {
                        break;
                    }
                }
            }
            cursor.close();
        }
        return hasPhoneNumber;
    }

    /**
     * Every data query appends the contact's data directory to mContactUri, so it sees only that
     * contact's rows; an ID not listed gives a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = null;
        Uri baseUri;
        switch (loaderId) {
            case ContactDetailQuery.QUERY_ID:
                loader = new CursorLoader(getActivity(), mContactUri, ContactDetailQuery.PROJECTION, null, null, null);
                break;
            case ContactAddressQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactAddressQuery.PROJECTION, ContactAddressQuery.SELECTION, null, null);
                break;
            case ContactPhoneQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactPhoneQuery.PROJECTION, ContactPhoneQuery.SELECTION, null, null);
                break;
            case ContactCompanyQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactCompanyQuery.PROJECTION, ContactCompanyQuery.SELECTION, null, null);
                break;
            case ContactEmailQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactEmailQuery.PROJECTION, ContactEmailQuery.SELECTION, null, null);
                break;
            case ContactJabberQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactJabberQuery.PROJECTION, ContactJabberQuery.SELECTION, null, null);
                break;
            case ContactRawContactsQuery.QUERY_ID:
                baseUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(getActivity(), baseUri, ContactRawContactsQuery.PROJECTION, ContactRawContactsQuery.SELECTION, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are ignored while no contact is set, such as after setContact(null).
        if (mContactUri != null) {
            switch (loader.getId()) {
                case ContactDetailQuery.QUERY_ID:
                    if (data != null && data.moveToFirst()) {
                        final String name = data.getString(ContactDetailQuery.DISPLAY_NAME);
                        // STARRED is compared as text, so only the value "1" counts as starred.
                        mIsStarred = "1".equals(data.getString(ContactDetailQuery.STARRED));
                        if (mIsTwoPaneLayout && mContactName != null) {
                            mContactName.setText(name);
                        } else {
                            getActivity().setTitle(name);
                        }
                        // Rebuilds the menu so the favorite items follow the star state just read.
                        if (getActivity() != null) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    }
                    break;
                case ContactPhoneQuery.QUERY_ID:
                    final LinearLayout.LayoutParams layoutParamsPhones = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Old rows are removed first because each delivery carries the full set of
                    // numbers.
                    mPhonesLayout.removeAllViews();
                    boolean phonesAdded = false;
                    ArrayList<String> phoneIds = new ArrayList<String>();
                    ArrayList<String> phoneNumbers = new ArrayList<String>();
                    if (data != null && data.moveToFirst()) {
                        do {
                            String phoneNumber = data.getString(ContactPhoneQuery.PHONE_NUMBER);
                            phoneNumbers.add(phoneNumber);
                            phoneIds.add(data.getString(ContactPhoneQuery.ID));
                        } while (data.moveToNext());
                    }
                    // Duplicates are dropped by passing the lists through HashSets, so display
                    // order follows the set's iteration order rather than the cursor's; for
                    // example numbers A, B, A give two rows.
                    HashSet<String> hsPhones = new HashSet<String>();
                    hsPhones.addAll(phoneNumbers);
                    phoneNumbers.clear();
                    phoneNumbers.addAll(hsPhones);
                    HashSet<String> hsIds = new HashSet<String>();
                    hsIds.addAll(phoneIds);
                    phoneIds.clear();
                    phoneIds.addAll(hsIds);
                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        if (!mIsRtuclient) {
                            // Checked one ID at a time and skipped once a match has set the flag.
                            mIsRtuclient = AndroidContactOperations.isRtuClientContact(
                                    getActivity(), phoneIds.get(i));
                        }
                        LinearLayout phoneLayout = buildPhoneLayout(phoneNumbers.get(i));
                        mPhonesLayout.addView(phoneLayout, layoutParamsPhones);
                        phonesAdded = true;
                    }
                    // Shown numbers are kept for clearing the display-name cache when the contact
                    // is deleted.
                    mAffectedNumbers.addAll(phoneNumbers);
                    // A contact with no numbers gets one placeholder row showing the no-numbers
                    // text and no call button.
                    if (!phonesAdded) {
                        mPhonesLayout.addView(buildEmptyPhonesLayout(), layoutParamsPhones);
                    }
                    break;
                case ContactCompanyQuery.QUERY_ID:
                    final LinearLayout.LayoutParams layoutParamsCompanies = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mCompanyLayout.removeAllViews();
                    boolean companyAdded = false;
                    if (data != null && data.moveToFirst()) {
                        do {
                            String company = data.getString(ContactCompanyQuery.COMPANY);
                            // Empty company names are skipped, and the section title shows only
                            // when at least one row was added.
                            if (!TextUtils.isEmpty(company)) {
                                LinearLayout labelLayout = buildLabelLayout(company);
                                mCompanyLayout.addView(labelLayout, layoutParamsCompanies);
                                companyAdded = true;
                            }
                        } while (data.moveToNext());
                    }
                    if (!companyAdded) {
                        getView().findViewById(R.id.companies_title).setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.companies_title).setVisibility(View.VISIBLE);
                    }
                    break;
                case ContactEmailQuery.QUERY_ID:
                    final LinearLayout.LayoutParams layoutParamsEmails = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mEmailLayout.removeAllViews();
                    boolean emailsAdded = false;
                    ArrayList<String> emails = new ArrayList<String>();
                    if (data != null && data.moveToFirst()) {
                        do {
                            String email = data.getString(ContactEmailQuery.ADDRESS);
                            emails.add(email);
                        } while (data.moveToNext());
                    }
                    // E-mail addresses are de-duplicated the same way as phone numbers, so order
                    // follows the set, and empty addresses are skipped below.
                    HashSet<String> hsEmails = new HashSet<String>();
                    hsEmails.addAll(emails);
                    emails.clear();
                    emails.addAll(hsEmails);
                    for (int i = 0; i < emails.size(); i++) {
                        String email = emails.get(i);
                        if (!TextUtils.isEmpty(email)) {
                            LinearLayout labelLayout = buildLabelLayout(email);
                            mEmailLayout.addView(labelLayout, layoutParamsEmails);
                            emailsAdded = true;
                        }
                    }
                    if (!emailsAdded) {
                        getView().findViewById(R.id.emails_title).setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.emails_title).setVisibility(View.VISIBLE);
                    }
                    break;
                case ContactJabberQuery.QUERY_ID:
                    final LinearLayout.LayoutParams layoutParamsJabbers = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mJabberLayout.removeAllViews();
                    boolean jabbersAdded = false;
                    if (data != null && data.moveToFirst()) {
                        do {
                            String jabber = data.getString(ContactJabberQuery.JID);
                            // Empty Jabber IDs are skipped; the section title shows only when one
                            // row was added.
                            if (!TextUtils.isEmpty(jabber)) {
                                LinearLayout labelLayout = buildLabelLayout(jabber);
                                mJabberLayout.addView(labelLayout, layoutParamsJabbers);
                                jabbersAdded = true;
                            }
                        } while (data.moveToNext());
                    }
                    if (!jabbersAdded) {
                        getView().findViewById(R.id.jabbers_title).setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.jabbers_title).setVisibility(View.VISIBLE);
                    }
                    break;
                case ContactRawContactsQuery.QUERY_ID:
                    if (data != null && data.moveToFirst()) {
                        do {
                            long rawId = data.getLong(ContactRawContactsQuery.RAW_CONTACT_ID);
                            String dataId = data.getString(ContactRawContactsQuery.ID);
                            String accountType = data.getString(ContactRawContactsQuery.ACCOUNT_TYPE);
                            String displayName = data.getString(ContactRawContactsQuery.DISPLAY_NAME);
                            String mimeType = data.getString(ContactRawContactsQuery.MIME_TYPE);
                            // Keeps a row only when its account type and MIME type both equal the
                            // app's resource strings; calling equals on the resource string covers
                            // a null account type.
                            if (getString(R.string.account_type).equals(accountType) &&
                                    mimeType.equals(getString(R.string.mime_type))) {
                                // The first matching data row per raw contact wins; later rows for
                                // the same raw ID leave the entry as it is, and the menu and icon
                                // are refreshed only when a new entry appears.
                                if (mRtuclientIds.get(rawId) == null) {
                                    mRtuclientIds.put(rawId, new RtuClientId(rawId, dataId, displayName));
                                    getSherlockActivity().supportInvalidateOptionsMenu();
                                    mRtuClientIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        } while (data.moveToNext());
                    }
            }
        }
    }

    /**
     * Nothing to release, since cursors are only read inside onLoadFinished and no reference to
     * them is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A null number sends buildPhoneLayout down its empty branch, giving the no-numbers row.
     */
    private LinearLayout buildEmptyPhonesLayout() {
        return buildPhoneLayout(null);
    }

    /**
     * Inflated against mPhonesLayout only for its layout parameters and not attached; the caller
     * adds the row. An empty number shows the no-numbers text and hides the call button.
     */
    private LinearLayout buildPhoneLayout(final String number) {
        final LinearLayout phoneLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.contact_phone_item, mPhonesLayout, false);
        final TextView detailsTextView =
                (TextView) phoneLayout.findViewById(R.id.contact_detail_item);
        final ImageButton buttonCall = (ImageButton) phoneLayout.findViewById(R.id.button_call);
        final ImageButton buttonVideoCall =
            (ImageButton) phoneLayout.findViewById(R.id.button_video_call);

        if (TextUtils.isEmpty(number)) {
            detailsTextView.setText(R.string.no_numbers);
            buttonCall.setVisibility(View.GONE);

        } else {
            detailsTextView.setText(number);
            phoneLayout.findViewById(R.id.button_call).setVisibility(View.VISIBLE);
            // Voice call: pendingCall with the video flag false, then the host activity finishes
            // so the call screen is left in front.
            buttonCall.setOnClickListener(new View.OnClickListener(){

                public void onClick(View v) {
                    SoftphoneManager.get(getActivity()).getCallManager()
                            .pendingCall(number, getActivity(), true, false);
                    getActivity().finish();
                }});

            // The video-call button is wired only when SoftphoneManager reports video available;
            // otherwise it is hidden.
            if (SoftphoneManager.get(getActivity()).videoAvailable()) {
                buttonVideoCall.setOnClickListener(new View.OnClickListener(){

                    public void onClick(View v) {
                        // Same as the voice call but with the video flag true.
                        SoftphoneManager.get(getActivity()).getCallManager()
                                .pendingCall(number, getActivity(), true, true);
                        getActivity().finish();
                    }});

            } else {
                buttonVideoCall.setVisibility(View.GONE);
            }
        }

        return phoneLayout;
    }
    
    /**
     * Shared by companies, e-mails and Jabber IDs; it inflates against mCompanyLayout only for
     * layout parameters and does not attach, and an empty label leaves the text view as the layout
     * defines it.
     */
    private LinearLayout buildLabelLayout(String label) {
        final LinearLayout labelLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.contact_label_item, mCompanyLayout, false);
        final TextView detailsTextView =
                (TextView) labelLayout.findViewById(R.id.contact_detail_item);

        if (!TextUtils.isEmpty(label)) {
            detailsTextView.setText(label);

        }

        return labelLayout;
    }

    /**
     * Returns the longer side of the display in pixels, for example 1280 for a 720 by 1280 screen
     * in either orientation.
     */
    private int getLargestScreenDimension() {
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.heightPixels > dm.widthPixels) {
            return dm.heightPixels;
        } else {
            return dm.widthPixels;
        }
    }

    /**
     * This method attempts to load a hi-res photo for display on the contact details card.
     */
    @TargetApi(14)
    private Bitmap loadContactPhoto(Uri uri) {
        // Returns null once the fragment is detached, since the content resolver comes from the
        // activity. From ICS on it tries the full-size display photo first and returns whatever
        // that gives; only a FileNotFoundException from opening it falls through to the thumbnail
        // below.
        if (!isAdded() || getActivity() == null) {
            RtuLog.d("dbg", "isn't added or activity is null");
            return null;
        }
        final ContentResolver cr = getActivity().getContentResolver();
        if (Utils.hasICS()) {
            // Get photo from DISPLAY_PHOTO
            try {
            	Uri contactPhotoHighresUri = Uri.withAppendedPath(
                        uri, Contacts.Photo.DISPLAY_PHOTO);

                RtuLog.d("dbg", "getting DISPLAY_PHOTO: " + contactPhotoHighresUri.toString());
                // Opening throws FileNotFoundException when the contact has no display photo; that
                // is caught and the thumbnail path is tried.
                InputStream photoStream = cr.openInputStream(contactPhotoHighresUri);
                Bitmap bitmap = null;
                if (photoStream != null) {
                	bitmap = ListImageLoader.decodeBitmapFromStream(photoStream);
                }
                return bitmap;
            } catch (FileNotFoundException ex) {
            	// do nothing
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        try {
        	// Thumbnail from the contact's photo directory, the only source before ICS and the
        	// fallback after it; any failure ends in a null bitmap.
        	Uri contactPhotoUri = Uri.withAppendedPath(
                    uri, Contacts.Photo.CONTENT_DIRECTORY);
            final InputStream photoStream = cr.openInputStream(contactPhotoUri);
            if (photoStream != null) {
            	return ListImageLoader.decodeBitmapFromStream(photoStream);
            }
        } catch (FileNotFoundException ex) {
        	// do nothing
        } catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Does nothing before the menu exists; both ringtone items are assigned together in
     * onCreateOptionsMenu, so the remove item is set whenever the change item is.
     */
    private void setChangeRingtoneOptionVisibility() {
        if (mChangeRingtoneMenuItem != null) {
            if (isRingtoneSet()) {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_change_ringtone);
                mRemoveRingtoneMenuItem.setVisible(true);
            } else {
                mChangeRingtoneMenuItem.setTitle(R.string.menu_set_ringtone);
                mRemoveRingtoneMenuItem.setVisible(false);
            }
        }
    }
    
    /**
     * Reads CUSTOM_RINGTONE from the contact row; any non-null value counts as set, and a null
     * URI, a missing row or a null column all give false.
     */
    private boolean isRingtoneSet() {
        String[] CONTACT_PROJECTION = new String[] {
          ContactsContract.Contacts.CUSTOM_RINGTONE,
        };
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Without a contact (the empty detail) there is no ringtone to read.
        Cursor cursor = mContactUri == null ? null : contentResolver.query(mContactUri,
                CONTACT_PROJECTION, null, null, null);
        String ringtone = null;
        if (cursor != null && cursor.moveToFirst()) {
            ringtone = cursor.getString(0);
        }
        Utils.closeCursor(cursor);
        return ringtone != null;
    }
}
