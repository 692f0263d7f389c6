/*
 * Reconciles one contact pair during a sync: a local contact and a server contact, either of which
 * may be null. perform picks one action based on which sides exist, the local deleted flag and the
 * local mark. The action pushes changes to the server profile, writes the local contact through
 * AndroidContactOperations, or both. Server edits, uploads and deletions run before the matching
 * local write, so one that throws leaves the local contact as it was; only the favorite-group
 * calls come after the local write. Favorites are kept in step through the group whose guid is
 * given at construction.
 */
package ru.beldavo.rtuprototype.sync;

import android.content.Context;

import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.rtuconnection.RtuApiException;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class RtuClientContactOperation extends RtuClientSyncOperation {
	private final RtuClientContact mLocalContact;
	private final RtuContactInfo mServerContact;
	private final Context mContext;
	/**
	 * Guid of the server favorite group. When it is null, addToFavorites and removeFromFavorites
	 * do nothing.
	 */
	private final String mFavoriteGroupGuid;
	private final SoftphoneManager mSoftphoneManager;

	public RtuClientContactOperation(Context context,
			RtuClientContact localContact, RtuContactInfo serverContact, String favoriteGroupGuid) {
		super();
		mLocalContact = localContact;
		mServerContact = serverContact;
		mContext = context;
		mFavoriteGroupGuid = favoriteGroupGuid;
		mSoftphoneManager = SoftphoneManager.get(mContext);
	}

	@Override
	public String toString() {
		return "[ " + mLocalContact + ", " + mServerContact + " ]";
	}
	
	private void addToFavorites(String guid) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		if (mFavoriteGroupGuid != null) {
			mSoftphoneManager.getProfile().addContactToGroup(guid, mFavoriteGroupGuid);
		}
	}
	
	private void removeFromFavorites(String guid) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
		if (mFavoriteGroupGuid != null) {
			// Removes the contact from the favorite group by passing the group guid first and the
			// contact guid second.
			mSoftphoneManager.getProfile().deleteContact(mFavoriteGroupGuid, guid);
		}
	}

	@Override
	public void perform() throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		// When both sides are null, nothing is done.
		if (mLocalContact == null) {
			if (mServerContact != null) {
				createLocalContact(mServerContact);
			}
		} else if (mServerContact == null) {
			// An empty guid on a live local contact means it was never uploaded, so it is created
			// on the server. A local contact that has a guid but no server match, or is marked
			// deleted, is removed locally.
			if (mLocalContact.guid.isEmpty() && !mLocalContact.isDeleted) {
				createServerContact(mLocalContact);
			} else {
				deleteLocalContact(mLocalContact);
			}
		} else if (mLocalContact.isDeleted) {
			// Deletion wins over any pending local change when both sides exist.
			deleteServerContactAndLocal(mLocalContact, mServerContact);
		} else if (mLocalContact.mark == 1002) {
			// changed locally
			updateServerContactFromLocal(mLocalContact, mServerContact);
		} else {
			// Any other mark falls through to pulling from the server, and that method decides
			// whether the server copy is newer.
			updateLocalContactFromServer(mLocalContact, mServerContact);
		}
	}

	private void updateLocalContactFromServer(RtuClientContact localContact,
			RtuContactInfo serverContact) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		RtuLog.d("contacts", "updateLocalContactFromServer {");
		RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
		RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
		RtuLog.d("contacts", "}");
		// Pulls only when the server change time is later, either change time is 0, or the
		// favorite flags differ. Example: local 5 and server 5 with matching favorite flags is
		// left untouched.
		if (localContact.changeTime < serverContact.changeTime
				|| localContact.changeTime == 0 
				|| serverContact.changeTime == 0
				|| localContact.isFavorite != serverContact.isFavorite()) {
			localContact.update(serverContact);

			// A failure caught as RtuApiException is logged, and the local write still happens
			// with the fields set by update.
			try {
				localContact.loadDataFromVCard(mSoftphoneManager.getProfile().getVCard(serverContact.guid));
			} catch (RtuApiException e) {
				e.printStackTrace();
				RtuLog.e("Vcard parser error: ", e);
			} 

			AndroidContactOperations.updateContact(mContext, localContact);
		}
	}

	private void updateServerContactFromLocal(RtuClientContact localContact,
			RtuContactInfo serverContact) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
		RtuLog.d("contacts", "updateServerContactFromLocal {");
		RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
		RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
		RtuLog.d("contacts", "}");
		
		// The current server vCard is handed to createVCard. If fetching it fails, null is passed
		// instead.
		String vcard = null;
		try {
			vcard = mSoftphoneManager.getProfile().getVCard(serverContact.guid);
		} catch (RtuApiException e) {
			e.printStackTrace();
			RtuLog.e("Vcard getting error: ", e);
		}
		
		mSoftphoneManager.getProfile().editContact(localContact.guid, 
				localContact.getServerDisplayName(), 
				Utils.normalizeNumber(localContact.number), 
				localContact.email,
				localContact.jid,
				localContact.createVCard(vcard, true));

		// Setting mark to 1000 takes the contact out of the 1002 branch of perform, and
		// updateContact stores that value locally.
		localContact.mark = 1000;
		AndroidContactOperations.updateContact(mContext, localContact);
		// Favorite membership changes only when the flags differ. The contact is added to the
		// group when only the local side is a favorite, and removed when only the server side is.
		if (localContact.isFavorite && !serverContact.isFavorite()) {
			addToFavorites(serverContact.guid);
		} else
		if (!localContact.isFavorite && serverContact.isFavorite()) {
			removeFromFavorites(serverContact.guid);
		}
	}

	private void deleteServerContactAndLocal(
		RtuClientContact localContact,
        RtuContactInfo serverContact) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
		
	    RtuLog.d("contacts", "deleteServerContactAndLocal {");
	    RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
	    RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
	    RtuLog.d("contacts", "}");
	    
	    // The contact is removed from each server group it belongs to, one call per group. The
	    // local copy is deleted only after all of those calls return.
	    List<RtuGroupInfo> groups = serverContact.groups;
	    for (RtuGroupInfo group : groups) {
	    	mSoftphoneManager.getProfile().deleteContact(group.guid, serverContact.guid);
	    }
		AndroidContactOperations.deleteContact(mContext, localContact);
	}
	
	private void deleteLocalContact(RtuClientContact localContact) {
		RtuLog.d("contacts", "deleteLocalContact {");
	    RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
	    RtuLog.d("contacts", "remote = " + "(null)");
	    RtuLog.d("contacts", "}");
		
		AndroidContactOperations.deleteContact(mContext, localContact);
	}

	private void createServerContact(RtuClientContact localContact)
			throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {		
		RtuLog.d("contacts", "createServerContact {");
		RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
		RtuLog.d("contacts", "remote = " + ("(null)"));
		RtuLog.d("contacts", "}");
		
		// The returned guid is stored so later syncs match this contact to its server copy through
		// findContactByGuid.
		String guid = mSoftphoneManager.getProfile().uploadContact(
				localContact.getServerDisplayName(),
				Utils.normalizeNumber(localContact.number),
				null, null,
				localContact.email,
				localContact.jid,
				localContact.createVCard(null, true));
		localContact.guid = guid;
		localContact.mark = 1000;
		
		AndroidContactOperations.updateContact(mContext, localContact);
		// Favorite membership needs the new guid, so the contact is added to the group only after
		// the upload.
		if (localContact.isFavorite) {
			addToFavorites(localContact.guid);
		}
	}

	private void createLocalContact(RtuContactInfo serverContact)
			throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {	
		RtuLog.d("contacts", "createLocalContact {");
	    RtuLog.d("contacts", "local = " + "(null)");
	    RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
	    RtuLog.d("contacts", "}");
		
		RtuClientContact contact = new RtuClientContact(serverContact);
		
		// Only IllegalArgumentException from the vCard is caught. In that case the contact is
		// created with what the constructor copied from the server contact.
		try {			
			contact.loadDataFromVCard(mSoftphoneManager.getProfile().getVCard(serverContact.guid));
		} catch (IllegalArgumentException e) {
			RtuLog.e("Vcard parser error: ", e);
		}
		
		// Only sets the flag; a non-favorite server contact leaves whatever value the constructor
		// set.
		if (serverContact.isFavorite()) {
			contact.isFavorite = true;
		}
		
		AndroidContactOperations.createContact(mContext, contact, serverContact.isPredefine());
	}
}
