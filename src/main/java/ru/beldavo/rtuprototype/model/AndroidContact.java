/*
 * Holds one contact gathered from the Android contacts provider: display names per raw contact
 * with their account type, phone numbers, companies, photo and lookup key. The displayNames list
 * is the link back to raw contacts. getLookUpKey builds a raw-contact URI from its first entry,
 * and the account filters scan it. getDataId queries the Data table by contactId, and
 * startEditActivity uses the resulting data row id to open InsertNewContact with an ACTION_VIEW
 * intent. The fields are public and filled by callers; getLookUpKey needs displayNames to be
 * non-empty, and getDataId needs contactId to be set.
 */
package ru.beldavo.rtuprototype.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

public class AndroidContact {
    public long contactId;
    public String firstName;
    public String lastName;
    public List<String> companies = new ArrayList<>();
    public Uri photoUri;
    public String lookUpKey;
    public List<Number> numbers = new ArrayList<>();
    public List<DisplayName> displayNames  = new ArrayList<>();


    /**
     * The type argument is stored in the accountType field of Number, because the constructor
     * takes the type first.
     */
    public void addNumber(String type, String number) {
        numbers.add(new Number(type, number));
    }

    public void addCompany(String company){
        companies.add(company);
    }

    /**
     * A match on any one raw contact's display name is enough; an empty displayNames list gives
     * false.
     */
    public boolean hasAccountType(String accountType) {
        for (DisplayName displayName : displayNames) {
            if (displayName.accountType.equals (accountType))
                    return true;
        }
        return false;
    }

    /**
     * Turns the first raw contact's URI into a contact lookup URI with getContactLookupUri,
     * queries it and reads LOOKUP_KEY from the first row. It returns null when the cursor is null
     * or empty, and throws through getFirstRawId when displayNames is empty.
     */
    public String getLookUpKey(Context context) {
        Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, getFirstRawId());
        Uri uri = ContactsContract.RawContacts.getContactLookupUri(context.getContentResolver(), rawContactUri);
        final Cursor cursor = context.getContentResolver().query(uri, null,
                null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
            }
        } finally {
            // The finally block closes the cursor on every path, including the early return inside
            // try.
            Utils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * "First" is index 0 of displayNames, that is, the order in which callers added the names.
     */
    private long getFirstRawId() {
        if (displayNames.isEmpty())
            throw new RuntimeException("Can't find rawContactId for this contact");
        return displayNames.get(0).rawContactId;
    }


    // rawContactId == -1 takes the first data row of any raw contact
    public String getDataId(Context context, long rawContactId){
        // Only the raw id and the data id are fetched. Rows are narrowed to this contactId in the
        // query and by raw id in the loop, and the first match wins. For example, rawContactId 42
        // picks the first row whose RAW_CONTACT_ID is 42, and -1 picks the very first row.
        final String[] projection = new String[] {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data._ID};

        final Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
        String dataId = null;
        try {
            while (cursor != null && cursor.moveToNext()) {
                long rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                if (rawId == rawContactId || rawContactId == -1) {
                    dataId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                    break;
                }
            }
        } finally {
            Utils.closeCursor(cursor);
        }


        // A null cursor or no matching row both end here, so startEditActivity throws instead of
        // launching anything.
        if (dataId == null) {
            throw new RuntimeException("Incorrect contact raw id: " + rawContactId);
        }
        return dataId;
    }

    public void startEditActivity(Context context, long rawContactId) {
        Intent intent = new Intent(context, InsertNewContact.class);
        // The data row URI is built from the contacts authority string plus the id returned by
        // getDataId.
        intent.setData(Uri.parse("content://com.android.contacts/data/" + getDataId(context, rawContactId)));
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }
    /**
     * Passing -1 lets getDataId take the first data row of any raw contact.
     */
    public void startEditActivity(Context context) {
        startEditActivity(context, -1);
    }

    /**
     * Returns the first non-empty name in list order, or an empty string when every name is empty
     * or the list is empty.
     */
    public String getPrimaryDisplayName() {
        String displayName = "";
        for (DisplayName dn : displayNames) {
            if (!dn.displayName.isEmpty()) {
                displayName = dn.displayName;
                break;
            }
        }
        return displayName;
    }

    /**
     * Builds a new list, leaving this.displayNames untouched; the result is empty when no raw
     * contact has the given account type.
     */
    public List<DisplayName> getRtuClientNames(String rtu_account_type) {
        List<DisplayName> displayNames = new ArrayList<>();
        for (DisplayName displayName : this.displayNames) {
            if (displayName.accountType.equals(rtu_account_type)) {
                displayNames.add(displayName);
            }
        }
        return displayNames;
    }


    public static class Number {
        public final String number;
        public final String accountType;
        public Number(String acType, String number) {
            this.number = number;
            this.accountType = acType;
        }
    }

    public static class DisplayName {
        public final String displayName;
        public final String accountType;
        public final Long rawContactId;
        public DisplayName(String accountType, String displayName, Long rawContactId) {
            this.displayName = displayName;
            this.accountType = accountType;
            this.rawContactId = rawContactId;
        }
    }


}
