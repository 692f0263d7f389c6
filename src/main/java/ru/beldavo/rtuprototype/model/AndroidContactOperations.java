/*
 * Static helpers over the Android contacts provider and call log that serve a softphone's contact
 * features. Number lookups for display names and photo URIs go through PhoneLookup and are
 * remembered in two static per-number caches, which callers must clear when contacts change. The
 * app's own raw contacts, held as RtuClientContact, are written through ContentProviderOperation
 * batches. In each create batch, operation 0 inserts the raw contact and every later data row
 * back-references its id, so that insert must stay first. Reads rebuild a contact from its data
 * rows in loadClientContactByRawId. modifyAllContactsWithRTUConnection mirrors phone rows of other
 * accounts into raw contacts of the app's account type, and it and several writers take
 * accounts[0], so an account of that type must already exist.
 */
package ru.beldavo.rtuprototype.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

public class AndroidContactOperations {

    /**
     * Number-to-photo-URI cache. An entry is added only when a photo was actually found, and each
     * hit is checked again before it is returned.
     */
    private static HashMap<String, Uri> mImageUriCache = new HashMap<String, Uri>();

    /**
     * Number-to-display-name cache. Misses are stored too, as MISSING_DISPLAY_NAME, so a number
     * with no contact is queried only once until the cache is cleared.
     */
    private static HashMap<String, String> mDisplayNameCache = new HashMap<String, String>();

    /**
     * Sentinel stored for a lookup that found no name, because the map needs a value to tell
     * "looked up, nothing found" from "never looked up". On a cache hit it is turned back into
     * null, so a stored empty display name also reads as null.
     */
    private static final String MISSING_DISPLAY_NAME = "";

    /**
     * Returns the display name of the first contact PhoneLookup matches for the number, or null.
     * Only the first call per number queries the provider. Later calls answer from
     * mDisplayNameCache even if the contact was renamed or deleted since, until one of the clear
     * methods drops the entry.
     */
    public static String findDisplayNameForContactByNumber(Context context,
                                                           String number) {
        String contactName = null;
        if (!mDisplayNameCache.containsKey(number)) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            final ContentResolver resolver = context.getContentResolver();
            // The index is looked up by ContactsContract.Data.DISPLAY_NAME, which is the same
            // display_name column that the projection requests through PhoneLookup.DISPLAY_NAME.
            final Cursor contactLookup = resolver.query(uri, new String[]{
                    PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    // When several contacts share the number, only the first row is used.
                    contactLookup.moveToNext();
                    contactName = contactLookup
                            .getString(contactLookup
                                    .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                Utils.closeCursor(contactLookup);
            }
            // Writing the sentinel for a miss means the else branch below is taken for this number
            // on every later call.
            mDisplayNameCache.put(number, contactName == null ? MISSING_DISPLAY_NAME : contactName);
        } else {
            contactName = mDisplayNameCache.get(number);
            if (MISSING_DISPLAY_NAME.equals(contactName)) {
                contactName = null;
            }
        }

        return contactName;
    }

    public static void clearDisplayNameCache() {
        mDisplayNameCache.clear();
    }

    /**
     * Keys are the exact strings passed to the lookup. A number cached as "+15551234" is not
     * dropped by clearing "15551234".
     */
    public static void clearDisplayNameCacheByNumber(String number) {
        mDisplayNameCache.remove(number);
    }

    public static void clearDisplayNameCacheByNumbers(
            Collection<String> numbersCollection) {
        for (String number : numbersCollection) {
            clearDisplayNameCacheByNumber(number);
        }
    }

    /**
     * Probes a photo URI by opening it read-only. Success means the photo exists. Only
     * FileNotFoundException is read as absent, and the descriptor is closed at once because only
     * its existence matters.
     */
    private static boolean checkPhotoExists(Context context, Uri photoUri) {
        AssetFileDescriptor fd = null;
        boolean result = false;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            result = true;
        } catch (FileNotFoundException e) {
            result = false;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Synchronized on the class, so concurrent lookups do not interleave their checks and puts on
     * mImageUriCache. On a miss it resolves the number to a contact id, tries the full-size
     * display photo and then the thumbnail directory, and caches whichever exists. A number with
     * no contact or no photo is not cached, so it is looked up again on every call.
     */
    public synchronized static Uri findImageUriForContactByNumber(Context context, String number) {
        Uri contactImage = null;
        if (!mImageUriCache.containsKey(number)) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            final String[] PHOTO_BITMAP_PROJECTION = new String[]{
                    Contacts._ID
            };
            Cursor cursor = resolver.query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);

            String id = null;
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    id = cursor.getString(cursor
                            .getColumnIndexOrThrow(PhoneLookup._ID));
                }
            } finally {
                Utils.closeCursor(cursor);
            }
            if (id != null) {
                // The _ID read as a string is parsed back to a long to build the contact URI.
                Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(id));
                Uri photoUri = Uri.withAppendedPath(contact, Contacts.Photo.DISPLAY_PHOTO);
                boolean photoExists = checkPhotoExists(context, photoUri);
                // Contacts.Photo.DISPLAY_PHOTO is the large image and CONTENT_DIRECTORY is the
                // thumbnail row. The large one is preferred, and the thumbnail is the fallback.
                if (!photoExists) {
                    RtuLog.d("dbg", "large photo not found, getting small photo");
                    photoUri = Uri.withAppendedPath(contact, Contacts.Photo.CONTENT_DIRECTORY);
                    photoExists = checkPhotoExists(context, photoUri);
                    if (!photoExists) {
                        // This returns before caching, so the next call for this number repeats
                        // the whole lookup.
                        return null;
                    }
                }
                contactImage = photoUri;
                mImageUriCache.put(number, contactImage);
            }
        } else {
            // A cached URI can go stale if the photo or contact was removed. The probe catches
            // that, evicts the entry and returns null.
            contactImage = mImageUriCache.get(number);
            if (!checkPhotoExists(context, contactImage)) {
                mImageUriCache.remove(number);
                contactImage = null;
            }
        }
        return contactImage;
    }

    public static void clearImageUriCache() {
        mImageUriCache.clear();
    }

    public static void clearImageUriCacheByNumber(String number) {
        mImageUriCache.remove(number);
    }

    public static void clearImageUriCacheByNumbers(Collection<String> numbersCollection) {
        for (String number : numbersCollection) {
            clearImageUriCacheByNumber(number);
        }
    }

    /**
     * Returns the lookup key of the first contact matching the number, or null. Nothing is cached.
     * The key is what callViewContactActivity expects.
     */
    public static String findLookupKeyForContactByNumber(Context context,
                                                         String number) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String lookupKey = null;
        final ContentResolver resolver = context.getContentResolver();
        final Cursor contactLookup = resolver.query(uri, new String[]{
                PhoneLookup._ID, PhoneLookup.LOOKUP_KEY}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                lookupKey = contactLookup.getString(contactLookup
                        .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
        } finally {
            Utils.closeCursor(contactLookup);
        }
        return lookupKey;
    }

    /**
     * Starts the app's own InsertNewContact screen. setClass makes the intent explicit, so the
     * ACTION_INSERT type and the name and phone extras reach that activity rather than a system
     * contacts editor. A null name is sent as an empty string.
     */
    public static void callCreateNewContactActivity(Context context, String name, String number) {
        if (name == null)
            name = "";
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.setClass(context, InsertNewContact.class);
        context.startActivity(intent);
    }

    /**
     * Builds the contact's lookup URI from the key and leaves it to the system to pick a viewer
     * for ACTION_VIEW.
     */
    public static void callViewContactActivity(Context context, String lookupKey) {
        Uri contactUri;
        contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        context.startActivity(intent);
    }

    /**
     * Writes one call-log row for a SIP call log entry. The number is the remote party's user
     * name, taken from the caller for incoming calls and from the callee otherwise. The row
     * records duration 0, is flagged as new, and has empty cached name fields. If the start date
     * string does not parse, the method logs and returns without inserting anything.
     */
    public static void insertPlaceholderCall(ContentResolver contentResolver, LinphoneCallLog log) {
        final String number;
        if (log.getDirection() == CallDirection.Incoming) {
            number = log.getFrom().getUserName();
        } else {
            number = log.getTo().getUserName();
        }
        // Incoming is the default. The checks below run in order and the first true one wins, so a
        // log matching both isIncoming and isMissed is stored as incoming.
        int type = Calls.INCOMING_TYPE;

        if (Utils.isIncoming(log)) {
            type = Calls.INCOMING_TYPE;
        } else if (Utils.isOutgoing(log)) {
            type = Calls.OUTGOING_TYPE;
        } else if (Utils.isMissed(log)) {
            type = Calls.MISSED_TYPE;
        }

        String pattern = "EEE MMM dd HH:mm:ss yyyy";
        Date startDate = null;
        // The pattern expects English weekday and month names in "weekday month day time year"
        // order, which is why Locale.US is fixed rather than the device locale. No time zone is
        // set on the formatter, so the text is read in the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        try {
            startDate = sdf.parse(log.getStartDate());
            RtuLog.d("parsed date: " + startDate);
        } catch (ParseException e) {
            RtuLog.e("parser error: ", e);
            e.printStackTrace();
            return;
        }

        // The Calendar only carries the parsed instant, and getTimeInMillis equals
        // startDate.getTime().
        final Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);

        final ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, cal.getTimeInMillis());
        values.put(Calls.DURATION, 0);
        values.put(Calls.TYPE, type);
        values.put(Calls.NEW, 1);
        values.put(Calls.CACHED_NAME, "");
        values.put(Calls.CACHED_NUMBER_TYPE, 0);
        values.put(Calls.CACHED_NUMBER_LABEL, "");
        contentResolver.insert(Calls.CONTENT_URI, values);
    }

    /**
     * Collects every non-empty phone number from all phone rows whose lookup key matches, across
     * every raw contact joined into that contact. Duplicates and provider order are kept.
     */
    public static ArrayList<String> getPhoneNumbers(ContentResolver contentResolver, String lookup) {
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        Cursor cursor = contentResolver
                .query(CommonDataKinds.Phone.CONTENT_URI, null,
                        CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{lookup}, null);
        try {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                if (!TextUtils.isEmpty(phone)) {
                    phoneNumbers.add(phone);
                }
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        return phoneNumbers;
    }

    /**
     * Shows a list of numbers. A tap places a pending call to the chosen entry and dismisses the
     * dialog. postAction runs after either a pick or a back-cancel, so the caller's follow-up
     * happens whichever way the dialog closes. A null array shows nothing and does not run
     * postAction.
     */
    public static void showSelectNumberDialog(final Activity activity, final String[] phonesArray,
                                             final Runnable postAction) {
        if(phonesArray != null) {
            final SoftphoneManager softphoneManager = SoftphoneManager.get(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.select_number));
            builder.setItems(phonesArray, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int item) {
                    softphoneManager.getCallManager().pendingCall(phonesArray[item], activity, true, false);
                    dialog.dismiss();
                    if (postAction != null) {
                        postAction.run();
                    }
                }
            }).setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (postAction != null) {
                        postAction.run();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Resolves a data row to its contact's lookup key and returns that contact's distinct numbers.
     * It returns null when the row is gone, as opposed to an empty list. The HashSet round trip
     * drops duplicates but loses order, so ["123","456","123"] comes back as two entries in no
     * fixed order.
     */
    public static List<String> getPhoneNumberByDataUri(ContentResolver contentResolver, Uri dataUri) {
        List<String> phoneNumbers = null;
        Cursor cursor = contentResolver.query(dataUri, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }

            String lookup = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.LOOKUP_KEY));
            phoneNumbers = getPhoneNumbers(contentResolver, lookup);
            HashSet<String> noDupes = new HashSet<String>();
            noDupes.addAll(phoneNumbers);
            phoneNumbers.clear();
            phoneNumbers.addAll(noDupes);
        } finally {
            Utils.closeCursor(cursor);
        }

        return phoneNumbers;
    }

    /**
     * Returns only the numbers this app marked as its own. These are phone rows of TYPE_CUSTOM
     * whose label equals the account string passed in, which matches how createContact labels the
     * main number. A TYPE_CUSTOM row with any other label, or a TYPE_OTHER additional number, is
     * left out.
     */
    public static List<String> getRtuClientNumber(ContentResolver contentResolver, Uri dataUri, String account) {
        RtuLog.d("getRtuClientNumber", "lookup for " + dataUri);
        String lookup = null;
        Cursor cursor = contentResolver.query(dataUri, null, null, null, null);
        try {
            if (cursor.moveToFirst())
                lookup = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.LOOKUP_KEY));
        } finally {
            Utils.closeCursor(cursor);
        }

        RtuLog.d("getRtuClientNumber", "lookup for " + dataUri + " (" + lookup + ")");

        ArrayList<String> phoneNumbers = new ArrayList<String>();
        // A data row that is gone leaves no lookup key, and so no numbers.
        if (lookup == null) {
            return phoneNumbers;
        }
        cursor = contentResolver
                .query(CommonDataKinds.Phone.CONTENT_URI, null,
                        CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{lookup}, null);

        try {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                int type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
                String label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
                RtuLog.d("getRtuClientNumber", phone + ", " + type + ", " + label);
                // The label null check guards custom rows saved without a label before equals is
                // called.
                if (type == CommonDataKinds.Phone.TYPE_CUSTOM && label != null && label.equals(account)) {
                    if (!TextUtils.isEmpty(phone)) {
                        phoneNumbers.add(phone);
                    }
                }
            }
        } finally {
            cursor.close();
        }

        return phoneNumbers;
    }

    /**
     * Returns the title of the group with this id, but only if it belongs to the app's account
     * type. An id of another account's group, or an unknown id, gives null.
     */
    public static String getGroupNameById(Context context, String id) {
        String title = null;
        String accountType = context.getString(R.string.account_type);
        final String[] projection = new String[]{BaseColumns._ID, Groups.TITLE};
        final String selection = Groups.ACCOUNT_TYPE + "=?" + " AND " + Groups._ID + "=?";
        final String[] selectionArgs = new String[]{accountType, id};
        Cursor titleCursor = context.getContentResolver().query(Groups.CONTENT_URI,
                projection, selection, selectionArgs, null);
        try {
            if (titleCursor != null && titleCursor.moveToFirst()) {
                title = titleCursor.getString(titleCursor.getColumnIndex(Groups.TITLE));
            }
        } finally {
            Utils.closeCursor(titleCursor);
        }

        return title;
    }

    /**
     * Creates a raw contact in the app's account with all its data rows in one batch and returns
     * the aggregate contact's lookup URI, or null. The group is looked up or created first, before
     * the batch, so membership can point at a real row id. Any exception from the batch is logged
     * and turned into null.
     */
    public static Uri createContact(Context context, RtuClientContact contact, boolean isPredefine) {
        // getRtuClientGroupOrCreate may insert the group as a side effect. rawId is parsed from
        // its string form.
        long groupId = Long.valueOf(getRtuClientGroupOrCreate(context).rawId);
        if (groupId == 0) {
            return null;
        }

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;

        //Create a Raw Contact and save the returned id for future use
        builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
        // SYNC1 holds the contact's guid and stays an empty string when the guid is empty.
        // modifyAllContactsWithRTUConnection uses a special SYNC1 value to recognise mirror
        // contacts, so a real contact's guid must not equal it.
        if (contact.guid.isEmpty()) {
            builder.withValue(ContactsContract.RawContacts.SYNC1, "");
        } else {
            builder.withValue(ContactsContract.RawContacts.SYNC1, contact.guid);
        }
        // an unset mark (0) is stored as 1001
        if (contact.mark == 0) {
            builder.withValue(ContactsContract.RawContacts.SYNC2, 1001);
        } else {
            builder.withValue(ContactsContract.RawContacts.SYNC2, contact.mark);
        }
        builder.withValue(ContactsContract.RawContacts.SYNC3, contact.changeTime);
        builder.withValue(ContactsContract.RawContacts.STARRED, contact.isFavorite ? "1" : "0");
        operationList.add(builder.build());

        //Main phone number
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Back-reference 0 fills RAW_CONTACT_ID with the id produced by the first operation in
        // this list. Every data row below relies on the raw contact insert staying at index 0.
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.number);
        // The main number is stored as TYPE_CUSTOM and additional numbers as TYPE_OTHER.
        // loadClientContactByRawId and updateContact tell them apart by exactly this type.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getString(R.string.phone_label));
        operationList.add(builder.build());

        for (String additionalNumber : contact.additionalNumbers) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, additionalNumber);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            operationList.add(builder.build());
        }

        //Display name/First name
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);
        operationList.add(builder.build());

        //Email
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.email);
        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, contact.jid);
        builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
        operationList.add(builder.build());

        //setup custom ui action viewer
        if (!isPredefine) {
	        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
	        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
	        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type));
	        builder.withValue(ContactsContract.Data.DATA1, contact.number);
	        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, context.getString(R.string.view_profile));
	        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, context.getString(R.string.view_profile));
	        operationList.add(builder.build());
        }
        
        
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_call_action));
        builder.withValue(ContactsContract.Data.DATA1, contact.number);
        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, context.getString(R.string.audio_call));
        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, context.getString(R.string.audio_call));
        operationList.add(builder.build());

        //Assign the contact to a group (your account group)
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        // Membership points at the group row id resolved at the top of the method.
        builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
        operationList.add(builder.build());

        //Photo
        if (contact.photo != null) {
        	ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
            // For PNG the quality argument of 90 is ignored, because PNG is lossless.
            // updateContact encodes photos as JPEG instead.
            contact.photo.compress(CompressFormat.PNG, 90, photoStream);
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            // IS_SUPER_PRIMARY makes this photo the primary one for the aggregate contact.
            builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoStream.toByteArray());
            operationList.add(builder.build());
        }

        Uri newContactUri = null;
        // Asking the Contact provider to create a new contact
        try {
            ContentProviderResult[] contentProviderResults = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            if (contentProviderResults.length > 0) {
                // Result 0 belongs to the raw contact insert, so its URI is the new raw contact's
                // URI. STARRED is then written again on that row, and the raw contact URI is
                // mapped to the aggregate contact's lookup URI for the caller.
                newContactUri = contentProviderResults[0].uri;
                ContentValues values = new ContentValues();
                values.put(RawContacts.STARRED, contact.isFavorite ? "1" : "0");
                context.getContentResolver().update(newContactUri, values, null, null);
                return ContactsContract.RawContacts.getContactLookupUri(context.getContentResolver(), newContactUri);
            }
        } catch (Exception e) {
            RtuLog.e("Something went wrong during creation! ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads an app contact from a URI whose row exposes RAW_CONTACT_ID and STARRED columns, such
     * as a data row URI. getColumnIndexOrThrow fails on URIs without them. It returns null for a
     * null URI, an empty result, or a raw contact that no longer exists. The favorite flag comes
     * from the first query, and the sync fields come from the raw contact row.
     */
    public static RtuClientContact getRtuClientContact(Context context, Uri contactUri) {
        if (contactUri == null) {
            return null;
        }

        String rawId = null;
        boolean isFavorite = false;
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                rawId = cursor.getString(cursor.getColumnIndexOrThrow(Data.RAW_CONTACT_ID));
                isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.STARRED)).equals("1");
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        if (rawId == null) {
            return null;
        }

        // loadClientContactByRawId never returns null, so the null cases here come only from the
        // two cursor checks.
        RtuClientContact contact = loadClientContactByRawId(context, rawId);
        contact.isFavorite = isFavorite;

        Uri uri = RawContacts.CONTENT_URI;
        String[] projection = new String[]{
                BaseColumns._ID, RawContacts.DELETED, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.STARRED
        };
        String selection = RawContacts._ID + " = ?";
        String[] selectionArgs = new String[]{rawId};
        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                contact.isDeleted = "1".equals(cursor.getString(cursor.getColumnIndex(RawContacts.DELETED)));
                contact.guid = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
                contact.mark = cursor.getInt(cursor.getColumnIndex(RawContacts.SYNC2));
                contact.changeTime = cursor.getLong(cursor.getColumnIndex(RawContacts.SYNC3));
            } else {
                contact = null;
            }
        } finally {
            Utils.closeCursor(cursor);
        }
        return contact;
    }

    /**
     * Rewrites an existing app contact in one batch built from contact.rawId. Most fields are
     * updates with a selection by MIME type and raw contact, and no expected count is set. A field
     * with no existing row is therefore silently left out rather than failing the batch. Company
     * is the exception and is inserted when missing. Batch errors are logged and swallowed, so the
     * caller gets no signal of failure.
     */
    public static void updateContact(Context context, RtuClientContact contact) {

        // Update exists contact
        if (contact == null) {
            return;
        }
        RtuLog.d("dbg", "update contact: " + contact);

        final String rawContactID = contact.rawId;
        // Used as the label of both action rows. For example, "Ann" and "Lee" give "Ann Lee".
        final String displayName = contact.firstName + " " + contact.lastName;
        // Read before the batch and used only to choose between inserting and updating the
        // organization row.
        final RtuClientContact currentContact = loadClientContactByRawId(context, rawContactID);
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Name
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] params = new String[]{
                StructuredName.CONTENT_ITEM_TYPE,
                rawContactID
        };
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);
        builder.withSelection(where, params);
        operationList.add(builder.build());

        // util action
        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";

        params = new String[]{
                context.getString(R.string.mime_type),
                rawContactID
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        // On these custom action rows, Email.ADDRESS and Email.LABEL are simply the data1 and
        // data3 columns. This keeps data1 equal to the current main number, as createContact set
        // it.
        builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.number);
        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, displayName);
        builder.withSelection(where, params);
        operationList.add(builder.build());

        // call action
        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";

        params = new String[]{
                context.getString(R.string.mime_type_call_action),
                rawContactID
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.number);
        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, displayName);
        builder.withSelection(where, params);
        operationList.add(builder.build());

        // update non-data values
        where = RawContacts._ID + " = ?";
        params = new String[]{rawContactID};
        // CALLER_IS_SYNCADAPTER=true makes the provider treat this write as coming from the sync
        // adapter, so changing the sync columns does not mark the raw contact dirty.
        builder = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build());
        builder.withValue(ContactsContract.RawContacts.SYNC1, contact.guid);
        builder.withValue(ContactsContract.RawContacts.SYNC2, contact.mark);
        builder.withValue(ContactsContract.RawContacts.SYNC3, contact.changeTime);
        builder.withValue(RawContacts.STARRED, contact.isFavorite ? "1" : "0");
        builder.withSelection(where, params);
        operationList.add(builder.build());

        // Number
        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                Phone.TYPE + " = ?";

        String[] numberParams = new String[]{
                Phone.CONTENT_ITEM_TYPE,
                rawContactID,
                String.valueOf(Phone.TYPE_CUSTOM)
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        // Only the TYPE_CUSTOM row is touched, which is the main number. Additional numbers are
        // handled by the delete and insert that follow.
        builder.withValue(Phone.NUMBER, contact.number);

        builder.withSelection(where, numberParams);
        operationList.add(builder.build());

        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                Phone.TYPE + " = ?";

        numberParams = new String[]{
                Phone.CONTENT_ITEM_TYPE,
                rawContactID,
                String.valueOf(Phone.TYPE_OTHER)
		    };
		// All TYPE_OTHER numbers are deleted first and then re-inserted from
		// contact.additionalNumbers. Because batch operations run in list order, the delete must
		// stay before the inserts or it would remove the new rows too.
		builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(where, numberParams);
		operationList.add(builder.build());

        for (String additionalNumber : contact.additionalNumbers) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            // This row uses the known raw id directly. There is no back-reference because no raw
            // contact is created in this batch.
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, additionalNumber);
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            operationList.add(builder.build());
        }

        //Jabber

        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] jabberParams = new String[]{
                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                rawContactID
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, contact.jid);
        builder.withSelection(where, jabberParams);
        operationList.add(builder.build());

        //Email

        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";
        String[] emailParams = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                rawContactID
        };
        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.email);
        builder.withSelection(where, emailParams);
        operationList.add(builder.build());

        // Photo

        where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.RAW_CONTACT_ID + " = ?";

        // Every photo row of the raw contact is deleted, so a null photo leaves none.
        String[] photoParams = new String[]{
                Photo.CONTENT_ITEM_TYPE,
                rawContactID
        };
        builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(where, photoParams);
        operationList.add(builder.build());
        if (contact.photo != null) {
            // The photo is inserted anew after the delete above. IS_SUPER_PRIMARY marks it as the
            // primary photo.
            ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
            // JPEG at quality 90, unlike the PNG used by createContact.
            contact.photo.compress(Bitmap.CompressFormat.JPEG, 90, photoStream);
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
            builder.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoStream.toByteArray());
            operationList.add(builder.build());
        }

        // updateContact's insert-or-update choice rests on the company read by
        // loadClientContactByRawId from the organization row.
        if (currentContact.company == null) {
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);
            builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(Organization.COMPANY, contact.company);
            operationList.add(builder.build());
        } else {
            where = ContactsContract.Data.MIMETYPE + " = ? AND " +
                    ContactsContract.Data.RAW_CONTACT_ID + " = ?";

            String[] orgParams = new String[]{
                    Organization.CONTENT_ITEM_TYPE,
                    rawContactID
            };

            builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
            builder.withSelection(where, orgParams);
            operationList.add(builder.build());
        }

        // Sets the favorite flag on the aggregate contact row selected by contactId, in addition
        // to the raw contact STARRED written above.
        builder = ContentProviderOperation.newUpdate(Contacts.CONTENT_URI);
        final String contactSelection = Contacts._ID + " = ?";
        final String[] contactSelectionArgs = new String[]{String.valueOf(contact.contactId)};
        builder.withSelection(contactSelection, contactSelectionArgs);
        RtuLog.d("setFavoriteFlag (" + contact.getServerDisplayName() + "): " + contact.isFavorite);
        builder.withValue(Contacts.STARRED, contact.isFavorite ? "1" : "0");
        operationList.add(builder.build());

        // Apply batch operation
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during updating! " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every group on the device, from all accounts, since no selection is given. Callers
     * such as loadClientContactByRawId use the list to map membership row ids to group objects.
     */
    public static List<RtuClientGroup> getAllRtuClientGroups(Context context) {
        List<RtuClientGroup> groups = new ArrayList<RtuClientGroup>();

        final String[] projection = new String[]{Groups._ID, Groups.TITLE, Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME, Groups.SYNC1};
        Cursor groupCursor = context.getContentResolver().query(Groups.CONTENT_URI, projection, /*selection*/null, /*selectionArgs*/null, null);

        try {
            while (groupCursor.moveToNext()) {
                RtuClientGroup group = new RtuClientGroup();

                group.rawId = groupCursor.getString(groupCursor.getColumnIndex(Groups._ID));
                group.title = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
                group.guid = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYNC1));
                group.accountType = groupCursor.getString(groupCursor.getColumnIndex(Groups.ACCOUNT_TYPE));

                groups.add(group);
            }
        } finally {
            Utils.closeCursor(groupCursor);
        }
        return groups;
    }

    /**
     * Builds the app's contact list from raw contacts of the account's type under any account
     * name. It runs loadClientContactByRawId per row, so each raw contact costs its own group,
     * data and photo queries. The favorite flag is found by scanning a cursor of all contacts from
     * its first row for every raw contact, which costs raw contacts times contacts steps.
     */
    public static List<RtuClientContact> getAllRtuClientContacts(Context context, Account account) {
        ArrayList<RtuClientContact> contacts = new ArrayList<RtuClientContact>();
        final Uri rawContactsUri = RawContacts.CONTENT_URI;
        final Uri contactsUri = Contacts.CONTENT_URI;
        final String[] projection = new String[]{BaseColumns._ID, RawContacts.DELETED, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.STARRED, RawContacts.CONTACT_ID
        };
        String[] contactProjection = new String[]{BaseColumns._ID, Contacts.STARRED};

        final String selection = RawContacts.ACCOUNT_TYPE + " = ? ";
        final String[] selectionArgs = new String[]{account.type};
        Cursor rawContactCursor = null;
        Cursor contactCursor = null;

        try {
            rawContactCursor = context.getContentResolver().query(rawContactsUri, projection, selection, selectionArgs, null);
            contactCursor = context.getContentResolver().query(contactsUri, contactProjection, null, null, null);
            
            while (rawContactCursor != null && rawContactCursor.moveToNext()) {
                String rawId = rawContactCursor.getString(rawContactCursor.getColumnIndex(BaseColumns._ID));
                RtuClientContact contact = loadClientContactByRawId(context, rawId);
                // The DELETED column is set by the provider when a raw contact is removed without
                // the sync-adapter flag, as in markToDeleteContact.
                contact.isDeleted = "1".equals(rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.DELETED)));
                contact.guid = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.SYNC1));
                contact.mark = rawContactCursor.getInt(rawContactCursor.getColumnIndex(RawContacts.SYNC2));
                contact.changeTime = rawContactCursor.getLong(rawContactCursor.getColumnIndex(RawContacts.SYNC3));
                contact.contactId = rawContactCursor.getLong(rawContactCursor.getColumnIndex(RawContacts.CONTACT_ID));

                // A contact without a main number is reported as deleted, whatever the DELETED
                // column says.
                if (TextUtils.isEmpty(contact.number)) {
                    contact.isDeleted = true;
                }
                // Integration contacts are still loaded but left out of the result. isFavorite is
                // set below on the same object, so a contact already added still picks up the
                // flag.
                if (!contact.isIntegrationContact()) {
                    contacts.add(contact);
                }
               
                // moveToFirst rewinds the shared cursor for each raw contact. If the cursor is
                // empty the do block is skipped entirely.
                if (contactCursor.moveToFirst()) do {
                    long contactId = contactCursor.getLong(contactCursor.getColumnIndex(BaseColumns._ID));
                    if (contact.contactId == contactId) {
                        contact.isFavorite = "1".equals(contactCursor.getString(contactCursor.getColumnIndex(Contacts.STARRED)));
                    }
                } while (contactCursor.moveToNext());
               
            }
        } finally {
            Utils.closeCursor(rawContactCursor);
            Utils.closeCursor(contactCursor);
        }
        return contacts;
    }

    /**
     * Rebuilds an RtuClientContact from every data row of one raw contact, dispatching on MIME
     * type, and never returns null. When several TYPE_CUSTOM phone rows exist the last one read
     * becomes number. Membership rows whose group is not in the fetched list are skipped. rawId
     * must be a decimal row id, because it is parsed with Long.parseLong for the display photo.
     */
    private static RtuClientContact loadClientContactByRawId(Context context, String rawId) {
        List<RtuClientGroup> localGroups = getAllRtuClientGroups(context);
        Cursor dataCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[]{rawId}, null);

        RtuClientContact rtuClientContact = new RtuClientContact();
        rtuClientContact.rawId = rawId;
        try {
            while (dataCursor.moveToNext()) {
                String mimeType = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    String givenName = dataCursor.getString(dataCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                    String familyName = dataCursor.getString(dataCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                    rtuClientContact.firstName = givenName;
                    rtuClientContact.lastName = familyName;
                    // contactId is taken from the name row, so a raw contact without a structured
                    // name row leaves contactId unset here.
                    rtuClientContact.contactId = dataCursor.getLong(dataCursor.getColumnIndex(Data.CONTACT_ID));
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    int type = dataCursor.getInt(dataCursor.getColumnIndex(Phone.TYPE));
                    String number = dataCursor.getString(dataCursor.getColumnIndex(Phone.NUMBER));
                    if (type == Phone.TYPE_CUSTOM) {
                        rtuClientContact.number = number;
                    } else {
                        rtuClientContact.additionalNumbers.add(number);
                    }
                } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    byte[] binaryPhoto = dataCursor.getBlob(dataCursor.getColumnIndex(Photo.PHOTO));
                    // This is the small photo stored in the data row. BitmapFactory returns null
                    // for bytes it cannot decode.
                    Bitmap photo = BitmapFactory.decodeByteArray(binaryPhoto, 0, binaryPhoto.length);
                    rtuClientContact.thumbnailPhoto = photo;
                } else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    String rowId = dataCursor.getString(dataCursor.getColumnIndex(GroupMembership.GROUP_ROW_ID));
                    RtuClientGroup g = RtuClientGroup.findGroupByRowId(localGroups, rowId);
                    if (g != null) {
                        rtuClientContact.groups.add(g);
                    }
                } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                    String jid = dataCursor.getString(dataCursor.getColumnIndex(Im.DATA));
                    rtuClientContact.jid = jid;
                } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    String email = dataCursor.getString(dataCursor.getColumnIndex(Email.ADDRESS));
                    rtuClientContact.email = email;
                } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    String company = dataCursor.getString(dataCursor.getColumnIndex(Organization.COMPANY));
                    rtuClientContact.company = company;
                    RtuLog.d("dbg", "company: " + rtuClientContact.company);
                }
            }
        } finally {
            Utils.closeCursor(dataCursor);
        }

        Uri contact = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(rawId));
        // The full-size display photo lives in a separate file behind this URI rather than in a
        // data row. If opening or reading it fails, photo keeps its earlier value and only
        // thumbnailPhoto may be set.
        Uri photoUri = Uri.withAppendedPath(contact, ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        AssetFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().
                    openAssetFileDescriptor(photoUri, "r");
            rtuClientContact.photo = BitmapFactory.decodeStream(fd.createInputStream());
        } catch (FileNotFoundException e) {
            // no display photo
        } catch (IOException e) {
            // display photo could not be read
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception e) {
                }
            }
        }
        return rtuClientContact;
    }

    /**
     * Finds the group titled with the app name in the app's account type, or inserts it under
     * accounts[0] as a visible group. It returns it either way, with rawId as a string. A newly
     * created group gets an empty guid, and its id is parsed from the URI that insert returns.
     */
    public static RtuClientGroup getRtuClientGroupOrCreate(Context context) {
        String accountType = context.getString(R.string.account_type);
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(accountType);
        String account = accounts[0].name;
        String groupTitle = context.getString(R.string.app_name);

        RtuClientGroup group = null;
        boolean groupExists = false;

        final String[] projection = new String[]{Groups._ID, Groups.TITLE, Groups.SYNC1};
        final String selection = Groups.ACCOUNT_TYPE + "=?" + " AND " + Groups.TITLE + "=?";

        final String[] selectionArgs = new String[]{accountType, groupTitle};
        Cursor groupCursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);

        try {
            // Only the first matching group is used if several share the title.
            if (groupCursor != null && groupCursor.moveToFirst()) {
                groupExists = true;
                group = new RtuClientGroup();
                group.rawId = groupCursor.getString(groupCursor.getColumnIndex(Groups._ID));
                group.title = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
                group.guid = groupCursor.getString(groupCursor.getColumnIndex(Groups.SYNC1));
            }
        } finally {
            Utils.closeCursor(groupCursor);
        }

        if (!groupExists) {
            RtuLog.d("create group");
            ContentValues groupValues = new ContentValues();
            groupValues.put(Groups.ACCOUNT_NAME, account);
            groupValues.put(Groups.ACCOUNT_TYPE, accountType);
            groupValues.put(Groups.TITLE, groupTitle);
            groupValues.put(Groups.GROUP_VISIBLE, 1);
            Uri newGroup = context.getContentResolver().insert(Groups.CONTENT_URI, groupValues);
            group = new RtuClientGroup();
            group.rawId = String.valueOf(ContentUris.parseId(newGroup));
            group.title = groupTitle;
            group.guid = "";
            RtuLog.d("group was created: " + group.title + " == " + group.rawId);
        }

        return group;
    }

    /**
     * Writes the group's title and guid (SYNC1) to the row with its rawId. The single-operation
     * batch logs and swallows failures.
     */
    public static void updateGroup(Context context, RtuClientGroup group) {
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        String where = Groups._ID + " = ?";
        String[] params = new String[]{
                group.rawId
        };
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Groups.CONTENT_URI);
        builder.withSelection(where, params);
        builder.withValue(Groups.TITLE, group.title);
        builder.withValue(Groups.SYNC1, group.guid);
        operationList.add(builder.build());

        // Apply batch operation
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during updating! " + group, e);
            e.printStackTrace();
        }
    }

    /**
     * Public entry that logs any failure instead of throwing. A null contact does nothing.
     */
    public static void deleteContact(Context context, RtuClientContact rtuClientContact) {
        if (rtuClientContact == null) {
            return;
        }
        final String rawId = rtuClientContact.rawId;
        try {
            deleteContact(context, rawId);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during deleting! " + rtuClientContact, e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the raw contact for good. Passing CALLER_IS_SYNCADAPTER=true on a raw contact delete
     * makes the provider drop the row rather than only flag it DELETED. withYieldAllowed lets the
     * provider yield its transaction at this operation. A null rawId does nothing, and provider
     * errors propagate to the caller.
     */
    private static void deleteContact(Context context, String rawId) throws RemoteException, OperationApplicationException {
        if (rawId != null) {
            final Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.valueOf(rawId));
            final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
            builder.withYieldAllowed(true);
            operationList.add(builder.build());
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        }
    }

    /**
     * Inserts a Settings row for this account name under the app's account type, not account.type.
     * UNGROUPED_VISIBLE controls whether the account's contacts that are in no group are shown: 1
     * shows them, 0 hides them.
     */
    public static void setAccountContactsVisibility(Context context, Account account,
            boolean visibility) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Settings.ACCOUNT_NAME, account.name);
        contentValues.put(Settings.ACCOUNT_TYPE, context.getString(R.string.account_type));
        contentValues.put(Settings.UNGROUPED_VISIBLE, visibility ? 1 : 0);
        context.getContentResolver().insert(Settings.CONTENT_URI, contentValues);
    }

    /**
     * Returns true if any raw contact joined into the aggregate contact belongs to the app's
     * account type. The early return still closes the cursor through finally.
     */
    public static boolean isRtuClientContact(Context context, String contactId) {
        final Uri uri = RawContacts.CONTENT_URI;
        final String[] projection = new String[]{RawContacts.ACCOUNT_TYPE};
        final String selection = RawContacts.CONTACT_ID + " = ?";
        final String[] selectionArgs = new String[]{contactId};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        String accountType = null;
        try {
            while (cursor.moveToNext()) {
                accountType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                if (context.getString(R.string.account_type).equals(accountType)) {
                    return true;
                }
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        return false;
    }

    /**
     * A delete without the sync-adapter flag makes the provider set DELETED and dirty on the raw
     * contact instead of removing it. getAllRtuClientContacts then reports it with isDeleted set
     * until deleteContact removes it.
     */
    public static void markToDeleteContact(Context context, String rawId) {
        Uri rawContactUri = Uri.withAppendedPath(RawContacts.CONTENT_URI, rawId);
        context.getContentResolver().delete(rawContactUri, null, null);

    }

    /**
     * Sets SYNC2 through the sync-adapter flag, so the mark itself does not also make the raw
     * contact dirty. Failures are logged and swallowed.
     */
    public static void markToEditContact(Context context, Long rawId) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        final String selection = RawContacts._ID + " = ?";
        final String[] selectionArgs = new String[]{String.valueOf(rawId)};
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI
                .buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build());
        // 1002 marks the contact as edited
        builder.withValue(RawContacts.SYNC2, 1002);
        builder.withSelection(selection, selectionArgs);
        operationList.add(builder.build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            RtuLog.e("Something went wrong during markToEditContact with rawId:" + rawId, e);
            e.printStackTrace();
        }
    }

    public static void startRtuClientEditActivity(Context context, String dataId) {
        Intent i = new Intent(context, InsertNewContact.class);
        // The URI is the contacts data table with dataId appended as the last segment, which
        // getRtuClientContact can read for RAW_CONTACT_ID and STARRED.
        Uri selectedContactUri = Uri.parse("content://com.android.contacts/data/" + dataId);
        i.setData(selectedContactUri);
        i.setAction(Intent.ACTION_VIEW);
        context.startActivity(i);
    }

    /**
     * Same screen and data URI as startRtuClientEditActivity, but the result is delivered to the
     * fragment's onActivityResult with requestCode.
     */
    public static void startRtuClientEditActivityForResult(Fragment fragment, String dataId, int requestCode) {
        Intent i = new Intent(fragment.getActivity(), InsertNewContact.class);
        Uri selectedContactUri = Uri.parse("content://com.android.contacts/data/" + dataId);
        i.setData(selectedContactUri);
        i.setAction(Intent.ACTION_VIEW);
        fragment.startActivityForResult(i, requestCode);
    }

    /**
     * Keeps mirror raw contacts of the account in step with phone numbers from other accounts.
     * Mirror phone rows are recognised by the marker in their SYNC1, other rows of the account
     * type are ignored, and every other row counts as local, including rows with a null account
     * type. Numbers are compared as exact strings. For example, local numbers A, A, B and mirrors
     * A, A, C add one mirror for B and delete mirror C and the second A mirror.
     */
    public static void modifyAllContactsWithRTUConnection(final Context context, Account account) throws RemoteException, OperationApplicationException {
        Uri uri = Phone.CONTENT_URI;
        // Columns are read below by position 0 to 7, so this order must match those reads.
        // Phone.SYNC1 is the data row's own sync column, which addRTUPhoneToContact sets on each
        // mirror's phone row.
        String[] projection = new String[]{
                Phone._ID, Phone.SYNC1, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.MIMETYPE, RawContacts.ACCOUNT_TYPE, Phone.TYPE, Phone.RAW_CONTACT_ID
        };
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        List<Contact> localContacts = new ArrayList<Contact>();
        List<Contact> accountContacts = new ArrayList<Contact>();
        List<Contact> accountContactsDups = new ArrayList<Contact>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String sync1 = cursor.getString(1);
                    String displayName = cursor.getString(2);
                    String number = cursor.getString(3);
                    String mime = cursor.getString(4);
                    String accountType = cursor.getString(5);
                    String phoneType = cursor.getString(6);
                    String rawContactId = cursor.getString(7);

                    RtuLog.d("contacts", "{" + rawContactId + ", " + sync1 + ", " + displayName + ", " + number + ", " + mime + ", " + accountType + ", " + "}");
                    Contact contact = new Contact(id, sync1, displayName, number, mime, accountType, phoneType, rawContactId);

                    if (account.type.equals(contact.accountType)) {
                        if (contact.getSync1().equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT)) {
                            // contains compares by number through Contact.equals, so a second
                            // mirror row with a number already seen is treated as a duplicate.
                            if (!accountContacts.contains(contact)){
                                accountContacts.add(contact);
                            } else {
                                accountContactsDups.add(contact);
                            }
                        }
                    } else {
                        localContacts.add(contact);
                    }
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }

            List<Contact> contactsToAdd = new ArrayList<Contact>();
            List<Contact> contactsToDelete = new ArrayList<Contact>();

            for (Contact localContact : localContacts) {
                boolean isExists = false;
                for (Contact accountContact : accountContacts) {
                    if (localContact.getNumber().equals(accountContact.getNumber())) {
                        isExists = true;
                        break;
                    }
                }
                // The contains check stops two local rows with the same number from producing two
                // mirrors.
                if (!isExists && !contactsToAdd.contains(localContact)) {
                    contactsToAdd.add(localContact);
                }
            }

            for (Contact accountContact : accountContacts) {
                boolean isExists = false;
                for (Contact localContact : localContacts) {
                    if (localContact.getNumber().equals(accountContact.getNumber())) {
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    contactsToDelete.add(accountContact);
                }
            }

            // Mirrors are added before deletes run. If an add throws, the exception leaves the
            // method and no deletion happens.
            for (Contact contact : contactsToAdd) {
                addRTUPhoneToContact(context, contact);
            }

            for (Contact contact : accountContactsDups) {
                RtuLog.d("duplicated contacts: " + contact.rawContactId);
            }

            // Duplicate mirrors are deleted along with orphans. The first mirror for each number
            // is the one kept.
            contactsToDelete.addAll(accountContactsDups);

            for (Contact contact : contactsToDelete) {
                RtuLog.d("delete contact: " + contact.rawContactId);
                deleteContact(context, contact.rawContactId);
            }
        }
    }

    /**
     * Creates one mirror raw contact for a local phone row: a raw contact under accounts[0] with
     * the marker SYNC1, the same number and type, a call-action row and the display name. The last
     * operation updates AggregationExceptions with TYPE_KEEP_TOGETHER so the provider merges the
     * mirror into the local contact. Errors propagate.
     */
    private static void addRTUPhoneToContact(Context context, Contact localContact) throws RemoteException, OperationApplicationException {
        String number = localContact.number;
        String labelType = localContact.phoneType;
        String displayName = localContact.displayName;
        RtuLog.d("dbg", "addRTUPhoneToContact { " + number + ", " + labelType + ", " + displayName + " } " + "localContact: " + localContact);

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;

        final ContentResolver cr = context.getContentResolver();
        final AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

        //Create a Raw Contact and save the returned id for future use
        builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
        builder.withValue(ContactsContract.RawContacts.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
        operationList.add(builder.build());

        //Assign the phone number
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, labelType);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
        operationList.add(builder.build());

        final String action = context.getString(R.string.app_name);
        // For example, a number 100 gives the label with the audio_call text followed by " (100)".
        final String label = context.getString(R.string.audio_call) + " (" + number + ")";

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, context.getString(R.string.mime_type_call_action));
        builder.withValue(ContactsContract.Data.DATA1, number);
        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, action);
        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, label);
        operationList.add(builder.build());

        //Assign the display name
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        operationList.add(builder.build());

        //Keep the new raw contact aggregated with the local one
        ContentProviderOperation.Builder aggregateBuilder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
        aggregateBuilder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        aggregateBuilder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, 0);
        aggregateBuilder.withValue(AggregationExceptions.RAW_CONTACT_ID2, localContact.rawContactId);
        operationList.add(aggregateBuilder.build());

        // Apply batch operation
        cr.applyBatch(ContactsContract.AUTHORITY, operationList);
    }

    /**
     * Snapshot of one phone data row used only during mirroring. equals and hashCode use only the
     * number, with null read as "", so list membership treats rows with the same number as the
     * same contact whatever their account or raw contact.
     */
    private static class Contact {
        public final String id;
        public final String displayName;
        private final String number;
        public final String mimeType;
        public final String accountType;
        public final String phoneType;
        private final String sync1;
        private final String rawContactId;

        public Contact(String id, String sync1, String displayName, String number, String mimeType, String accountType, String phoneType, String rawContactId) {
            this.id = id;
            this.displayName = displayName;
            this.number = number;
            this.mimeType = mimeType;
            this.accountType = accountType;
            this.phoneType = phoneType;
            this.sync1 = sync1;
            this.rawContactId = rawContactId;
        }

        /**
         * Returning "" for a null number keeps equals, hashCode and the number comparisons in the
         * mirroring loops free of null checks.
         */
        public String getNumber() {
            return number == null ? "" : number;
        }

        public String getSync1() {
            return sync1 == null ? "" : sync1;
        }

        @Override
        public String toString() {
            // Multi-line dump of all fields, used in debug logs.
            StringBuilder sb = new StringBuilder();
            sb.append("SomeContact: {\n");

            sb.append("id: ").append(id).append("\n");
            sb.append("displayName: ").append(displayName).append("\n");
            sb.append("number: ").append(number).append("\n");
            sb.append("mimeType: ").append(mimeType).append("\n");
            sb.append("accountType: ").append(accountType).append("\n");
            sb.append("phoneType: ").append(phoneType).append("\n");
            sb.append("sync1: ").append(sync1).append("\n");
            sb.append("rawContactId: ").append(rawContactId).append("\n");

            sb.append("}\n");

            return sb.toString();
        }

        @Override
        public int hashCode() {
            return getNumber().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Contact) {
                return getNumber().equals(((Contact) o).getNumber());
            } else {
                return false;
            }

        }
    }

}
