/*
 * Exposes the contacts sync adapter to the Android sync framework and runs one full contact sync
 * per request. onBind hands out the binder of a single adapter kept in a static field, and its
 * onPerformSync calls performSync. performSync reads the local contacts and loads server groups
 * and contacts through the profile. It then pairs them by guid into RtuClientContactOperation
 * objects and performs them in turn. Errors are recorded in the SyncResult counters and flags
 * instead of being thrown. deleteGroups separately removes contacts-provider groups that have one
 * given title.
 */
package ru.beldavo.rtuprototype.sync;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;

public class RtuClientContactsSyncAdapterService extends Service {
	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private final Context mContext;

		public SyncAdapterImpl(Context context) {
			// Passing true lets the framework handle initialization sync requests itself by
			// marking the account syncable.
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			try {
				RtuClientContactsSyncAdapterService.performSync(mContext,
						account, extras, authority, provider, syncResult);
			} catch (OperationCanceledException e) {
				RtuLog.i("RtuClientContactsSyncAdapterService: onPerformSync OperationCanceledException");
			}
		}
	}

	/**
	 * Created on the first bind and then reused, so every bind to this service gets the same
	 * adapter.
	 */
	private static SyncAdapterImpl mSyncAdapter = null;

	/**
	 * Local contacts are read before modifyAllContactsWithRTUConnection runs. All operations are
	 * built first and then performed in order. The first RTU, remote or batch exception ends the
	 * sync; operations already performed stay applied. The failure is counted in syncResult, so
	 * the system sees the sync as failed (and retries it after a network error).
	 */
	private static void performSync(Context context, Account account,
			Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) throws OperationCanceledException {
		RtuLog.i("performSync!");

		SoftphoneManager manager = SoftphoneManager.get(context);

		try {
			// Makes the account's contacts visible before any contact is read or written.
			AndroidContactOperations.setAccountContactsVisibility(context,
					account, true);

			RtuLog.i("performSync: getting local contacts");

			RtuLog.d("performSync: getting system info");
			// Fetched first from the server; its favorite group name selects the favorite group
			// guid further down.
			RtuSystemInfo info = manager.getProfile().getSystemInfo();

			RtuLog.d("contacts", "{");
			List<RtuClientContact> localContacts = AndroidContactOperations
					.getAllRtuClientContacts(context, account);
			for (RtuClientContact contact : localContacts) {
				RtuLog.d("contacts", "localContact: " + contact);
			}
			RtuLog.d("contacts", "}");

			RtuLog.i("performSync: modifyAllContactsWithRTUConnection");
			AndroidContactOperations.modifyAllContactsWithRTUConnection(
					context, account);
			RtuLog.i("performSync: getting server groups");
			List<RtuGroupInfo> serverGroups = manager.getProfile()
					.loadGroupList();

			RtuLog.i("performSync: getting server contacts");
			List<RtuContactInfo> serverContacts = manager.getProfile()
					.loadContactList(serverGroups);

			List<RtuClientSyncOperation> rtuClientOperations = new ArrayList<RtuClientSyncOperation>();
			// When the server has no favorite group name, the guid is null, which turns off
			// favorite handling in every operation.
			String favoriteGroupGuid = info.getFavoriteGroupName() == null ? null
					: RtuGroupInfo.findGroupGuidByName(serverGroups, info.getFavoriteGroupName());

			RtuLog.d("performSync", "}");
			RtuLog.i("performSync: building operations ");

			// Example: local contacts A and X, server contacts A and B. A pairs and is removed
			// from serverContacts, X gets a null server side, and B is left for the loop below.
			for (RtuClientContact localContact : localContacts) {
				RtuContactInfo serverContact = RtuContactInfo
						.findContactByGuid(serverContacts, localContact.guid);
				RtuClientContactOperation op = new RtuClientContactOperation(
						context, localContact, serverContact, favoriteGroupGuid);
				rtuClientOperations.add(op);

				if (serverContact != null) {
					// Removing the match leaves serverContacts holding only server contacts that
					// no local contact claimed, so none is paired twice.
					serverContacts.remove(serverContact);
				}
			}

			// Each leftover server contact gets an operation with a null local side, which perform
			// turns into a new local contact.
			for (RtuContactInfo serverContact : serverContacts) {
				RtuClientContactOperation op = new RtuClientContactOperation(
						context, null, serverContact, favoriteGroupGuid);
				rtuClientOperations.add(op);
			}

			int count = rtuClientOperations.size();
			RtuLog.d("perform operations: " + count);

			int k = 1;
			// Runs in list order on this thread. Operations driven by local contacts come first,
			// then the server-only ones.
			for (RtuClientSyncOperation op : rtuClientOperations) {
				RtuLog.d("perfrom " + k + " of " + count);
				++k;

				op.perform();
			}

		} catch (RtuNetworkErrorException e) {
			RtuLog.e("Sync: network error", e);
			// Network failures are counted as I/O exceptions.
			syncResult.stats.numIoExceptions++;
		} catch (RtuParserErrorException e) {
			RtuLog.e("Sync: parser error", e);
			RtuLog.e("response: " + e.response );
			RtuLog.e("reason: " + e.reason);
			// Parser failures get their own counter, after the raw response and reason are logged.
			syncResult.stats.numParseExceptions++;
		} catch (RtuConnectionException e) {
			RtuLog.e("Sync: connection exception: ", e);
			RtuLog.e("response: " + e.response);
			// Connection and command errors are also counted as I/O exceptions.
			syncResult.stats.numIoExceptions++;
		} catch (RtuCommandErrorException e) {
			RtuLog.e("Sync: command error: ", e);
			RtuLog.e("reason: " + e.reason);
			RtuLog.e("response: " + e.response);
			syncResult.stats.numIoExceptions++;
		} catch (RemoteException e) {
			// Failures from the contacts provider set the database error flag instead of an I/O
			// count.
			e.printStackTrace();
			syncResult.databaseError = true;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			syncResult.databaseError = true;
		}
	}
	
	/**
	 * Scans every contacts group, logs its columns, and deletes the groups whose title equals the
	 * literal below. Each row gets its own batch holding one delete or none. An empty batch is
	 * still applied, and a batch failure is logged while the scan continues.
	 */
	private static void deleteGroups(Context context) {
		RtuLog.d("remove groups:");
		Cursor cursor = context.getContentResolver().query(Groups.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			// получаем значения по номерам столбцов и пишем все в лог
			String id = cursor.getString(cursor.getColumnIndex(Groups._ID));
			String title = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
			String accName = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_NAME));
			String accType = cursor.getString(cursor.getColumnIndex(Groups.ACCOUNT_TYPE));
			String deleted = cursor.getString(cursor.getColumnIndex(Groups.DELETED));
			String systemId = cursor.getString(cursor.getColumnIndex(Groups.SYSTEM_ID));
			String version = cursor.getString(cursor.getColumnIndex(Groups.VERSION));
			RtuLog.d("group: id = " + id + ", title = " + title + ", accName = " + accName + ", accType = " + accType +
					", deleted = " + deleted + ", systemId = " + systemId + ", version = " + version);
			
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(); 
			if ("РТУ-клиент".equals(title)) {
				RtuLog.d("delete this");
				Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.valueOf(id));
				// CALLER_IS_SYNCADAPTER makes the provider remove the row outright instead of only
				// flagging it deleted. Yielding is allowed at this operation.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
				builder.withYieldAllowed(true);
				operationList.add(builder.build());
			}

			try {
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (Exception e) {
				RtuLog.e("Something went wrong during deleting group! ", e);
				e.printStackTrace();
			}
		}
		cursor.close();
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (mSyncAdapter == null)
			mSyncAdapter = new SyncAdapterImpl(this);
		return mSyncAdapter;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
}
