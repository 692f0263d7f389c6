/*
 * Implements a contacts content provider on an in-memory SQLite database. A UriMatcher turns each
 * supported path into a code, and query, insert, update and delete switch on that code to choose a
 * table or view plus a fixed where clause, which is ANDed with the caller's selection.
 * Contact-level columns are never stored: views compute them from raw_contacts and data on every
 * read. Each data write ends in changed, which recomputes the raw contact's display names and
 * dirty flag, and each completed insert, update or delete sends one change notification for the
 * whole authority. applyBatch runs the base batch inside one transaction.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric lacks: the part of the phone the app talks to through ContactsContract, not a part
 * of the app. A ContentProvider over an in-memory SQLite database with only what the app uses:
 * raw contacts, data rows (any MIME type, the app's own too), groups, settings; contacts, phones,
 * phone lookup and lookup URIs as views. Kept plain: every raw contact is its own contact (contact
 * id = raw contact id = lookup key, aggregation exceptions are accepted and change nothing); the
 * display name comes from the structured name, else company, phone, e-mail; phone lookup matches
 * the number with only its digits (and a leading +) kept. Writes without caller_is_syncadapter
 * mark raw contacts and groups dirty, and their deletes only set the deleted flag; a sync
 * adapter's delete removes the rows. Thumbnail and display photo are the same stored photo.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final String AUTH = ContactsContract.AUTHORITY;
	/**
	 * Each code equals the index of its path in PATHS, which the registration loop relies on, so a
	 * new path has to be appended to both at the same position.
	 */
	private static final int CONTACTS = 0, CONTACTS_ID = 1, CONTACTS_DATA = 2, CONTACTS_PHOTO = 3, CONTACTS_DISPLAY_PHOTO = 4,
			LOOKUP = 5, LOOKUP_ID = 6, LOOKUP_DATA = 7, LOOKUP_ID_DATA = 8, LOOKUP_PHOTO = 9, LOOKUP_ID_PHOTO = 10,
			LOOKUP_DISPLAY_PHOTO = 11, LOOKUP_ID_DISPLAY_PHOTO = 12, RAW = 13, RAW_ID = 14, RAW_DATA = 15,
			RAW_DISPLAY_PHOTO = 16, DATA = 17, DATA_ID = 18, PHONES = 19, PHONES_ID = 20, PHONES_FILTER = 21,
			PHONE_LOOKUP = 22, GROUPS = 23, GROUPS_ID = 24, SETTINGS = 25, AGGREGATION_EXCEPTIONS = 26, PHONES_FILTER_EMPTY = 27;
	/**
	 * In UriMatcher patterns '#' matches one numeric segment and '*' any one segment, so lookup
	 * keys of any text match and are parsed later by contactId.
	 */
	private static final String[] PATHS = { "contacts", "contacts/#", "contacts/#/data", "contacts/#/photo",
			"contacts/#/display_photo", "contacts/lookup/*", "contacts/lookup/*/#", "contacts/lookup/*/data",
			"contacts/lookup/*/#/data", "contacts/lookup/*/photo", "contacts/lookup/*/#/photo",
			"contacts/lookup/*/display_photo", "contacts/lookup/*/#/display_photo", "raw_contacts", "raw_contacts/#",
			"raw_contacts/#/data", "raw_contacts/#/display_photo", "data", "data/#", "data/phones", "data/phones/#",
			"data/phones/filter/*", "phone_lookup/*", "groups", "groups/#", "settings", "aggregation_exceptions", "data/phones/filter" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) {
			MATCHER.addURI(AUTH, PATHS[i], i);
		}
	}

	/**
	 * data15 is a BLOB because photo rows keep their image bytes there; openFile and view_contacts
	 * read it.
	 */
	private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
			+ "data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB";
	/**
	 * Shared by raw_contacts and groups_table; version, dirty and deleted have defaults so an
	 * insert may leave them out.
	 */
	private static final String SYNC_COLUMNS = "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
			+ "version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, "
			+ "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";
	/**
	 * Views come after the tables, in dependency order: view_data joins view_contacts and
	 * view_phone_lookup reads view_data. view_contacts keeps only raw contacts with deleted = 0,
	 * so a soft-deleted raw contact vanishes from contacts, data and phone lookup but is still
	 * listed by view_raw_contacts. Raw contact 7 yields contact _id 7 and lookup '7', with
	 * photo_uri ending in contacts/7/display_photo once a photo row with bytes exists.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SYNC_COLUMNS
					+ ", starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, "
					+ "aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
					+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
					+ "data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS
					+ ", data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
			"CREATE TABLE groups_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SYNC_COLUMNS
					+ ", title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, "
					+ "should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0, "
					+ "favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, "
					+ "ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, "
					+ "PRIMARY KEY (account_name, account_type))",
			"CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts",
			"CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTH
					+ "/contacts/' || _id || '/display_photo' END AS photo_uri, CASE WHEN photo_id IS NULL THEN NULL "
					+ "ELSE 'content://" + AUTH + "/contacts/' || _id || '/photo' END AS photo_thumb_uri FROM (SELECT _id, "
					+ "_id AS name_raw_contact_id, CAST(_id AS TEXT) AS lookup, display_name, display_name_alt, "
					+ "display_name AS sort_key, display_name_alt AS sort_key_alt, starred, custom_ringtone, send_to_voicemail, "
					+ "EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
					+ "') AS has_phone_number, (SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '"
					+ Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL ORDER BY d.is_super_primary DESC, d._id DESC LIMIT 1) "
					+ "AS photo_id, 1 AS in_visible_group, 0 AS times_contacted, 0 AS last_time_contacted "
					+ "FROM raw_contacts r WHERE deleted = 0)",
			"CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id, "
					+ "d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, "
					+ "d.data_version AS data_version, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, "
					+ "d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, "
					+ "d.data10 AS data10, d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, "
					+ "d.data15 AS data15, d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3, "
					+ "d.data_sync4 AS data_sync4, r.account_name AS account_name, r.account_type AS account_type, "
					+ "r.data_set AS data_set, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.sync1 AS sync1, "
					+ "r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, c.lookup AS lookup, c.display_name AS display_name, "
					+ "c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, "
					+ "c.starred AS starred, c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
					+ "c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, c.photo_uri AS photo_uri, "
					+ "c.photo_thumb_uri AS photo_thumb_uri, c.in_visible_group AS in_visible_group, "
					+ "c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted "
					+ "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = d.raw_contact_id",
			"CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, lookup, display_name, display_name_alt, starred, "
					+ "custom_ringtone, send_to_voicemail, has_phone_number, in_visible_group, photo_id, photo_uri, photo_thumb_uri, "
					+ "data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, _id AS data_id "
					+ "FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" };

	/**
	 * Opened by onCreate; the helper is given a null name, so the database lives only in memory
	 * and is gone with the provider.
	 */
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String table;
		String where = null;
		String[] args = {};
		// Each case sets the source and a fixed where with its own args; the caller's selection is
		// ANDed after it and its args are appended after the fixed ones, keeping '?' positions
		// aligned.
		switch (match) {
			case CONTACTS:
				table = "view_contacts";
				break;
			case CONTACTS_ID:
			case LOOKUP:
			case LOOKUP_ID:
				table = "view_contacts";
				where = "_id = ?";
				args = new String[] { String.valueOf(contactId(uri)) };
				break;
			case CONTACTS_DATA:
			case LOOKUP_DATA:
			case LOOKUP_ID_DATA:
				table = "view_data";
				where = "contact_id = ?";
				args = new String[] { String.valueOf(contactId(uri)) };
				break;
			case RAW:
			case RAW_ID:
				table = "view_raw_contacts";
				if (match == RAW_ID) {
					where = "_id = ?";
					args = new String[] { uri.getPathSegments().get(1) };
				}
				break;
			case RAW_DATA:
				table = "view_data";
				where = "raw_contact_id = ?";
				args = new String[] { uri.getPathSegments().get(1) };
				break;
			case DATA:
			case DATA_ID:
				table = "view_data";
				if (match == DATA_ID) {
					where = "_id = ?";
					args = new String[] { uri.getLastPathSegment() };
				}
				break;
			case PHONES:
			case PHONES_ID:
				table = "view_data";
				where = "mimetype = ?" + (match == PHONES_ID ? " AND _id = ?" : "");
				args = match == PHONES_ID ? new String[] { Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment() }
						: new String[] { Phone.CONTENT_ITEM_TYPE };
				break;
			case PHONES_FILTER:
			case PHONES_FILTER_EMPTY:
				// Names by a word's start, numbers by their digits; an empty filter finds nothing.
				String filter = match == PHONES_FILTER ? uri.getLastPathSegment() : "";
				String digits = normalize(filter);
				table = "view_data";
				where = "mimetype = ? AND ? <> '' AND (display_name LIKE ? OR display_name LIKE ? OR (? <> '' AND data4 LIKE ?))";
				args = new String[] { Phone.CONTENT_ITEM_TYPE, filter, filter + "%", "% " + filter + "%", digits, "%" + digits + "%" };
				break;
			case PHONE_LOOKUP:
				table = "view_phone_lookup";
				where = "normalized_number = ?";
				args = new String[] { normalize(uri.getLastPathSegment()) };
				break;
			case GROUPS:
			case GROUPS_ID:
				table = "groups_table";
				if (match == GROUPS_ID) {
					where = "_id = ?";
					args = new String[] { uri.getLastPathSegment() };
				}
				break;
			case SETTINGS:
				table = "settings";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// An account_type parameter replaces the fixed where with an account filter; RAW and
		// GROUPS have no fixed where, so nothing else is lost.
		if ((match == RAW || match == GROUPS) && uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) != null) {
			where = "account_name = ? AND account_type = ?";
			args = new String[] { uri.getQueryParameter(RawContacts.ACCOUNT_NAME), uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) };
		}
		Cursor cursor = mDb.query(table, projection, and(where, selection), concat(args, selectionArgs), null, null, sortOrder);
		// Registered on the whole authority, which every notifyChange below uses, so any write
		// refreshes open cursors.
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copied because putAccount, derive and the dirty default add keys that must not appear in
		// the caller's ContentValues.
		values = new ContentValues(values);
		boolean syncAdapter = isSyncAdapter(uri);
		Uri result;
		switch (MATCHER.match(uri)) {
			case RAW:
				putAccount(uri, values);
				// A dirty value given by the caller wins; otherwise only non-sync-adapter writes
				// mark the row dirty.
				if (!syncAdapter && !values.containsKey(RawContacts.DIRTY)) {
					values.put(RawContacts.DIRTY, 1);
				}
				result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, mDb.insertOrThrow("raw_contacts", null, values));
				break;
			case DATA:
				Long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
				String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
				if (rawId == null || mimeType == null) {
					throw new IllegalArgumentException("raw_contact_id and mimetype are required");
				}
				// With no current row, only the name parts present in the values go into a
				// structured name's display name.
				derive(mimeType, values, null);
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, mDb.insertOrThrow("data", null, values));
				// Runs after the row exists, so a new name, company, phone or e-mail can give the
				// raw contact its display name.
				changed(new HashSet<Long>(Arrays.asList(rawId)), syncAdapter);
				break;
			case GROUPS:
				putAccount(uri, values);
				if (!syncAdapter && !values.containsKey(ContactsContract.Groups.DIRTY)) {
					values.put(ContactsContract.Groups.DIRTY, 1);
				}
				result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, mDb.insertOrThrow("groups_table", null, values));
				break;
			case SETTINGS:
				// The (account_name, account_type) primary key makes a second insert for the same
				// account replace the earlier row instead of failing.
				mDb.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				result = ContactsContract.Settings.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(syncAdapter);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean syncAdapter = isSyncAdapter(uri);
		int match = MATCHER.match(uri);
		int count;
		switch (match) {
			case CONTACTS:
			case CONTACTS_ID:
			case LOOKUP:
			case LOOKUP_ID: {
				// Only the contact's options are written through a contact; they land on its raw contact.
				ContentValues options = new ContentValues();
				// Values are copied as strings; the INTEGER columns store them as numbers through
				// SQLite type affinity.
				for (String key : new String[] { Contacts.STARRED, Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL }) {
					if (values.containsKey(key)) {
						options.put(key, values.getAsString(key));
					}
				}
				if (!syncAdapter) {
					options.put(RawContacts.DIRTY, 1);
				}
				// The selection runs against view_contacts, so it may use contact columns and
				// never reaches soft-deleted raw contacts; the id is inlined, so selectionArgs
				// belong to the selection alone.
				String where = match == CONTACTS ? null : "_id = " + contactId(uri);
				count = mDb.update("raw_contacts", options, "_id IN (SELECT _id FROM view_contacts"
						+ where(and(where, selection)) + ")", selectionArgs);
				break;
			}
			case RAW:
			case RAW_ID: {
				values = new ContentValues(values);
				if (!syncAdapter && !values.containsKey(RawContacts.DIRTY)) {
					values.put(RawContacts.DIRTY, 1);
				}
				count = mDb.update("raw_contacts", values, and(match == RAW_ID ? "_id = " + ContentUris.parseId(uri) : null, selection),
						selectionArgs);
				break;
			}
			case DATA:
			case DATA_ID:
			case PHONES:
				// DATA updates every row the selection picks; with an id in the last segment only
				// that row is touched.
				count = updateData(match == DATA ? null : "_id = " + ContentUris.parseId(uri), selection, selectionArgs, values, syncAdapter);
				break;
			case GROUPS:
			case GROUPS_ID: {
				values = new ContentValues(values);
				if (!syncAdapter && !values.containsKey(ContactsContract.Groups.DIRTY)) {
					values.put(ContactsContract.Groups.DIRTY, 1);
				}
				count = mDb.update("groups_table", values, and(match == GROUPS_ID ? "_id = " + ContentUris.parseId(uri) : null, selection),
						selectionArgs);
				break;
			}
			case SETTINGS:
				count = mDb.update("settings", values, selection, selectionArgs);
				break;
			case AGGREGATION_EXCEPTIONS:
				// Every raw contact is its own contact here.
				count = 0;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(syncAdapter);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean syncAdapter = isSyncAdapter(uri);
		int match = MATCHER.match(uri);
		int count;
		switch (match) {
			case RAW:
			case RAW_ID: {
				// Both branches use the same where and args, so a soft delete and a sync adapter's
				// delete pick the same rows.
				String where = and(match == RAW_ID ? "_id = " + ContentUris.parseId(uri) : null, selection);
				if (syncAdapter) {
					// Data rows go first because the subquery picks them through raw_contacts,
					// which would return nothing once those rows are deleted.
					mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + where(where) + ")", selectionArgs);
					count = mDb.delete("raw_contacts", where, selectionArgs);
				} else {
					ContentValues values = new ContentValues();
					values.put(RawContacts.DELETED, 1);
					values.put(RawContacts.DIRTY, 1);
					// The row stays, with deleted = 1, hidden from view_contacts and view_data but
					// still listed by view_raw_contacts until a sync adapter's delete removes it
					// and its data.
					count = mDb.update("raw_contacts", values, where, selectionArgs);
				}
				break;
			}
			case DATA:
			case DATA_ID: {
				Set<Long> rawIds = new HashSet<Long>();
				List<Long> ids = new ArrayList<Long>();
				// Ids and owners are collected first and rows deleted after the cursor is closed;
				// the query goes through view_data so the selection may name contact columns.
				Cursor c = mDb.query("view_data", new String[] { "_id", "raw_contact_id" },
						and(match == DATA_ID ? "_id = " + ContentUris.parseId(uri) : null, selection), selectionArgs, null, null, null);
				try {
					while (c.moveToNext()) {
						ids.add(c.getLong(0));
						rawIds.add(c.getLong(1));
					}
				} finally {
					c.close();
				}
				count = 0;
				for (Long id : ids) {
					count += mDb.delete("data", "_id = " + id, null);
				}
				// Deleting a contact's only structured name makes changed fall back to its
				// company, phone or e-mail for the display name.
				changed(rawIds, syncAdapter);
				break;
			}
			case GROUPS:
			case GROUPS_ID: {
				String where = and(match == GROUPS_ID ? "_id = " + ContentUris.parseId(uri) : null, selection);
				if (syncAdapter) {
					// Membership rows store the group id as text in data1, so the ids are cast to
					// match, and they are removed before the groups they refer to.
					mDb.delete("data", "mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
							+ "' AND data1 IN (SELECT CAST(_id AS TEXT) FROM groups_table" + where(where) + ")", selectionArgs);
					count = mDb.delete("groups_table", where, selectionArgs);
				} else {
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Groups.DELETED, 1);
					values.put(ContactsContract.Groups.DIRTY, 1);
					count = mDb.update("groups_table", values, where, selectionArgs);
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(syncAdapter);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// If any operation throws, endTransaction runs without setTransactionSuccessful and every
		// earlier operation in the batch is rolled back.
		mDb.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			mDb.setTransactionSuccessful();
			return results;
		} finally {
			mDb.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				return Contacts.CONTENT_TYPE;
			case CONTACTS_ID:
			case LOOKUP:
			case LOOKUP_ID:
				return Contacts.CONTENT_ITEM_TYPE;
			case RAW:
				return RawContacts.CONTENT_TYPE;
			case RAW_ID:
				return RawContacts.CONTENT_ITEM_TYPE;
			case DATA_ID:
				// A data row reports its own mimetype; an unknown id gives null, as do URIs not
				// listed here.
				Cursor c = mDb.rawQuery("SELECT mimetype FROM data WHERE _id = ?", new String[] { uri.getLastPathSegment() });
				try {
					return c.moveToFirst() ? c.getString(0) : null;
				} finally {
					c.close();
				}
			default:
				return null;
		}
	}

	/** The photos: a contact's or raw contact's latest (super primary first) photo row, as a file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id;
		switch (MATCHER.match(uri)) {
			case CONTACTS_PHOTO:
			case CONTACTS_DISPLAY_PHOTO:
			case LOOKUP_PHOTO:
			case LOOKUP_ID_PHOTO:
			case LOOKUP_DISPLAY_PHOTO:
			case LOOKUP_ID_DISPLAY_PHOTO:
				id = contactId(uri);
				break;
			case RAW_DISPLAY_PHOTO:
				// Segment 1 of raw_contacts/#/display_photo is the raw contact id, and since
				// contact ids equal raw contact ids the query below serves both kinds of URI.
				id = Long.parseLong(uri.getPathSegments().get(1));
				break;
			default:
				throw new FileNotFoundException(uri.toString());
		}
		// The ORDER BY is the same as view_contacts uses for photo_id, so the bytes served belong
		// to the photo the contact advertises.
		Cursor c = mDb.rawQuery("SELECT _id, data15 FROM view_data WHERE raw_contact_id = ? AND mimetype = ? AND data15 IS NOT NULL "
				+ "ORDER BY is_super_primary DESC, _id DESC LIMIT 1", new String[] { String.valueOf(id), Photo.CONTENT_ITEM_TYPE });
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			// Named after the data row id and rewritten on every open, so a newer photo row gives
			// a new file.
			File file = new File(getContext().getCacheDir(), "contact_photo_" + c.getLong(0));
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(c.getBlob(1));
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so write failures are converted
				// to it.
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	/** Updates data rows one by one, so names and normalized numbers follow their parts. */
	private int updateData(String where, String selection, String[] selectionArgs, ContentValues values, boolean syncAdapter) {
		Set<Long> rawIds = new HashSet<Long>();
		int count = 0;
		// Name parts and mimetype are read per row so derive can merge the caller's new parts with
		// the stored ones; view_data lets the selection name contact columns.
		Cursor c = mDb.query("view_data", new String[] { "_id", "raw_contact_id", "mimetype", "data2", "data3", "data4", "data5",
				"data6" }, and(where, selection), selectionArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				// A fresh copy for each row, since derive writes a row-specific display name into
				// it.
				ContentValues row = new ContentValues(values);
				derive(c.getString(2), row, c);
				count += mDb.update("data", row, "_id = " + c.getLong(0), null);
				rawIds.add(c.getLong(1));
			}
		} finally {
			c.close();
		}
		changed(rawIds, syncAdapter);
		return count;
	}

	/**
	 * The columns a provider fills itself: a phone's normalized number (data4) and a structured
	 * name's display name (data1) from its parts (prefix data4, given data2, middle data5, family
	 * data3, suffix data6), taking parts not in the values from the row as it is.
	 */
	private static void derive(String mimeType, ContentValues values, Cursor row) {
		// A normalized number given by the caller is kept, and data4 is recomputed only when the
		// number itself is written, so changing just the type leaves it as stored.
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && values.containsKey(Phone.NUMBER) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
			values.put(Phone.NORMALIZED_NUMBER, normalize(values.getAsString(Phone.NUMBER)));
		} else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && !values.containsKey(StructuredName.DISPLAY_NAME)) {
			StringBuilder name = new StringBuilder();
			boolean parts = false;
			// Parts are joined in prefix, given, middle, family, suffix order: writing data3 =
			// 'Lee' over a row with prefix 'Dr' and given 'Ann' yields 'Dr Ann Lee'.
			for (String key : new String[] { "data4", "data2", "data5", "data3", "data6" }) {
				parts |= values.containsKey(key);
				String part = values.containsKey(key) ? values.getAsString(key)
						: row != null ? row.getString(row.getColumnIndexOrThrow(key)) : null;
				if (part != null && !part.trim().isEmpty()) {
					name.append(name.length() > 0 ? " " : "").append(part.trim());
				}
			}
			// When none of the five parts is in the values the display name is left as stored;
			// when all of them are blank it becomes null.
			if (parts) {
				values.put(StructuredName.DISPLAY_NAME, name.length() > 0 ? name.toString() : null);
			}
		}
	}

	/** After data rows change: the raw contacts' display names, and dirty unless a sync adapter wrote. */
	private void changed(Set<Long> rawIds, boolean syncAdapter) {
		for (Long rawId : rawIds) {
			String id = String.valueOf(rawId);
			// Picks one row per raw contact: a structured name first, then organization, then
			// phone, then e-mail, the oldest row within a kind; a null or empty data1 never
			// qualifies.
			Cursor c = mDb.rawQuery("SELECT mimetype, data1, data2, data3 FROM data WHERE raw_contact_id = ? AND data1 <> '' "
					+ "AND mimetype IN (?, ?, ?, ?) ORDER BY CASE mimetype WHEN ? THEN 0 WHEN ? THEN 1 WHEN ? THEN 2 ELSE 3 END, _id LIMIT 1",
					new String[] { id, StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
							Email.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
							Phone.CONTENT_ITEM_TYPE });
			ContentValues values = new ContentValues();
			try {
				String name = c.moveToFirst() ? c.getString(1) : null;
				values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
				// Only a structured name with both given (data2) and family (data3) gets a
				// reversed form: given Ann and family Lee give 'Lee, Ann'; anything else copies
				// the primary name.
				boolean parts = name != null && StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0)) && c.getString(2) != null
						&& !c.getString(2).isEmpty() && c.getString(3) != null && !c.getString(3).isEmpty();
				values.put(RawContacts.DISPLAY_NAME_ALTERNATIVE, parts ? c.getString(3) + ", " + c.getString(2) : name);
			} finally {
				c.close();
			}
			if (!syncAdapter) {
				values.put(RawContacts.DIRTY, 1);
			}
			// Runs even when no source row is left, which sets both names to null.
			mDb.update("raw_contacts", values, "_id = ?", new String[] { id });
		}
	}

	/** A contact URI's contact id: the lookup key (a raw contact id here), else the id that follows it. */
	private static long contactId(Uri uri) {
		// contacts/12 gives 12; contacts/lookup/12/99 gives 12 because the key parses;
		// contacts/lookup/abc/99 gives 99; contacts/lookup/abc gives -1, which no AUTOINCREMENT id
		// equals.
		List<String> segments = uri.getPathSegments();
		if (!"lookup".equals(segments.get(1))) {
			return Long.parseLong(segments.get(1));
		}
		try {
			return Long.parseLong(segments.get(2));
		} catch (NumberFormatException e) {
			return segments.size() > 3 && segments.get(3).matches("\\d+") ? Long.parseLong(segments.get(3)) : -1;
		}
	}

	/** Only the digits of a number, with its leading + kept. */
	private static String normalize(String number) {
		// A null number becomes an empty string; the + is kept only as the first non-blank
		// character, so ' +1 (22) 3' gives '+1223' and '1+22' gives '122'.
		if (number == null) {
			return "";
		}
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	private static boolean isSyncAdapter(Uri uri) {
		// Only the text true, in any letter case, counts; a missing parameter means an ordinary
		// write.
		return "true".equalsIgnoreCase(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	private static void putAccount(Uri uri, ContentValues values) {
		// An account already in the values wins; URI parameters fill it in only when account_type
		// is present there.
		if (!values.containsKey(RawContacts.ACCOUNT_TYPE) && uri.getQueryParameter(RawContacts.ACCOUNT_TYPE) != null) {
			values.put(RawContacts.ACCOUNT_NAME, uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
			values.put(RawContacts.ACCOUNT_TYPE, uri.getQueryParameter(RawContacts.ACCOUNT_TYPE));
		}
	}

	private void notifyChange(boolean syncAdapter) {
		// syncToNetwork is false for a sync adapter's own writes, and every observer registered
		// under the authority is told about each change.
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, !syncAdapter);
	}

	private static String and(String a, String b) {
		// A null or blank b returns a as it is, which may be null, and a null a returns b;
		// and('_id = 5', 'starred = 1') gives '(_id = 5) AND (starred = 1)'.
		if (a == null || b == null || b.trim().isEmpty()) {
			return a != null ? a : b;
		}
		return "(" + a + ") AND (" + b + ")";
	}

	private static String where(String where) {
		// Produces the clause with its leading space for the subqueries built by string
		// concatenation; null or blank adds nothing.
		return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
	}

	private static String[] concat(String[] a, String[] b) {
		if (b == null || b.length == 0) {
			// With no args from either side this returns null, so a query without '?' gets no
			// argument array.
			return a.length == 0 ? null : a;
		}
		// Fixed args come first, matching the order in which and() puts the fixed where before the
		// caller's selection.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
