/*
 * Keeps one RTU user's login, server node, fetched account data and chosen terminal, and acts for
 * that user against the server through authNode. State is stored in two places: the vendor account
 * holds the login and password, and the "sip_profiles" preferences hold the flags and terminal id
 * in keys ending in 0, next to authNode slot 0. loadTerminalsListAndAccountInfo must fill
 * mAccountInfo before any terminal-selection method runs. Each way of picking a terminal (saved
 * id, device id, reuse, automatic creation, explicit choice) ends the same way: it sets mTerminal
 * and mSelectedTerminalId, then saveCredentials copies that terminal's SIP user and password into
 * preferences.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.linphone.core.PayloadType;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.RtuGcmLogoutService;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.RtuRegistrationManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.gcm.CloudMessagingService;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;
import ru.beldavo.rtuprototype.rtuconnection.SIPCredentials;

/**
 * Passed to other components as a Parcelable; writeToParcel and CREATOR must read and write the
 * fields in the same order, and context is not carried across.
 */
public class RtuProfile implements Parcelable {

	/**
	 * userName and password go to the server with almost every authNode call; changePassword
	 * replaces password in memory only after the server call returns.
	 */
	public String userName;
	public String password;
	/**
	 * Stored in slot 0 by newAccount, save and recreate, and loaded from that slot by loadAccount
	 * and authNodeChanged.
	 */
	public AuthNode authNode;
	/**
	 * Null until loadTerminalsListAndAccountInfo or changePassword assigns it; some methods throw
	 * a RuntimeException when it is null, while others dereference it directly.
	 */
	private RtuAccountInfo mAccountInfo;
	/**
	 * An empty string means no terminal is selected; persisted under rtu_terminal_id0 by save,
	 * saveCredentials and recreate.
	 */
	private String mSelectedTerminalId = "";
	/**
	 * The terminal whose SIP credentials are in use; while it is null, getAuthName and
	 * getAuthPassword fall back to account-level values.
	 */
	private RtuTerminalInfo mTerminal = null;
	/**
	 * Assigned only by newAccount and loadAccount; a profile built by the constructor or from a
	 * Parcel has it null until a caller sets this public field, and saveCredentials,
	 * getSipServerPort and the GCM token lookups read it.
	 */
	public Context context;
	/**
	 * Starts false; loadAccount reads it from is_logged0, which defaults to true, and logout
	 * clears it and persists false.
	 */
	private boolean isLogged;
	/**
	 * One-shot request to ask the user about automatic sync; set on a new account or a username
	 * change and consumed by isNeedToRequestAutoSync.
	 */
	private boolean requestAutoSync;

	/**
	 * Only stores the values; nothing is read from or written to storage here, and context,
	 * account info and terminal stay unset.
	 */
	public RtuProfile(String userName, String password, AuthNode authNode) {
		this.userName = userName;
		this.password = password;
		this.authNode = authNode;
		this.requestAutoSync = false;
	}

	/**
	 * Checks if remote terminal has video support
	 * @return true if remote terminal has video support false otherwise
	 */
	public boolean hasVideoSupportInTerminal() {
		// With no terminal chosen there is nothing to ask, so video is treated as unsupported.
		if(null != mTerminal) {
			return mTerminal.isVideoEnabled();
		}
		return false;
	}

	/**
	 * Checks if at least one of video codecs that are used on local device is enabled on remote terminal
	 * @param videoCodecs - array of video codecs
	 * @return true if at least one of video codecs is enabled false otherwise
	 */
	public boolean matchVideoCodecs(List<PayloadType> videoCodecs) {

		// This loop only logs each local codec's MIME name and has no effect on the result.
		for (PayloadType videoCodec : videoCodecs) {
			RtuLog.d("dbg", "linphoneVideoCode: " + videoCodec.getMime() );
		}
		/**
		 * Verify if remote terminal has video
		 */
		if(hasVideoSupportInTerminal()) {
			/**
			 * Iterate video codecs available on RTU-terminal
			 */
			for (RtuTerminalInfo.Codec codec : mTerminal.getVideoCodecs()) {
				/*
				* Iterator should iterate over list of supported video codecs
				 * in linphone and try to find match with codec on RTU-terminal
				* */
				// return true if found match and false otherwise
				for (PayloadType linphoneVideoCodec : videoCodecs) {
					// A match needs exact, case-sensitive String equality between the terminal
					// codec name and the payload MIME, so "H264" and "h264" do not match.
					if (codec.name.equals(linphoneVideoCodec.getMime()))
						return true;
				}
			}
		}
		// Reached when the terminal has no video, its codec list is empty, the local list is
		// empty, or no names are equal.
		return false;
	}

	/**
	 * Creates RtuProfile instance and save it into shared preferences.
	 */
	public static RtuProfile newAccount(Context context, String userName, String password, AuthNode authNode) {
		// The vendor account is created before authNode is saved and the preferences are written,
		// so the login survives even though the terminal choice starts empty.
		RtuProfile profile = new RtuProfile(userName, password, authNode);

		VendorAccount acc = VendorConfig.getInstance(context).getAccount();
		acc.setRtuLogin(userName);
		acc.setRtuPassword(password);
		acc.create(context);
		authNode.save(context, 0);

		SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// A fresh login always asks once about automatic sync; the flag is stored as auto_sync0 a
		// few lines below.
		profile.requestAutoSync = true;
		editor.putBoolean("is_logged0", true); // support for only 1 account at one moment
		// Clearing the stored terminal id makes later calls to checkSavedSelectedTerminal return
		// false, so a terminal is chosen anew by device id, reuse or creation.
		editor.putString("rtu_terminal_id0", ""); // support for only 1 account at one moment
		editor.putBoolean("auto_sync0", profile.requestAutoSync); // support for only 1 account at one moment
		// commit writes synchronously, so a loadAccount right after this call reads the new
		// values.
		editor.commit();
		// Set last; saveCredentials and the GCM token lookups need it later.
		profile.context = context;
		return profile;
	}

	/**
	 * Loads RtuProfile from Shared Preferences
	 * @param context
	 * @return - loaded RtuProfile
	 */
	public static RtuProfile loadAccount(Context context) {
		RtuProfile profile = null;
		VendorAccount acc = VendorConfig.getInstance(context).getAccount();
		// When the vendor account has nothing stored, null is returned, and the caller must treat
		// that as "no saved account".
		if (acc.load(context)) {
			AuthNode authNode = AuthNode.load(context, 0);
			if(authNode == null) {
				// The profile stays null, so the caller gets the same result as when no account is
				// stored.
				acc.remove(context); // delete invalid account cause of errors
			} else {
				profile = new RtuProfile(acc.getRtuLogin(), acc.getRtuPassword(), authNode);
				SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
				// A missing key yields "", the same value newAccount writes, meaning no terminal
				// selected.
				String selectedTerminal = pref.getString("rtu_terminal_id0", "");
				profile.setSelectedTerminalId(selectedTerminal);
				// Defaults to true when the key is absent, so an account saved without the flag
				// counts as logged in.
				profile.isLogged = pref.getBoolean("is_logged0", true); // support for only 1 account at one moment
				profile.requestAutoSync = pref.getBoolean("auto_sync0", false); // support for only 1 account at one moment
				profile.context = context;
			}
		}
		return profile;
	}

	/**
	 * Change password for current RtuProfile on server
	 * @param newPassword
	 * @throws RtuConnectionException
	 * @throws RtuParserErrorException
	 * @throws RtuNetworkErrorException
	 */
	public void changePassword(String newPassword, Context context)
			throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException {
		// If the server call throws, neither field changes and the old password stays in use; on
		// success the account info is replaced with the one the server returns.
		mAccountInfo = authNode.changePassword(userName, password, newPassword, context);
		password = newPassword;

	}

	/**
	 * Saves RtuProfile in Shared Preferences
	 * @param context
	 */
	public void save(Context context) {
		// Writes every persisted value from the current fields, overwriting what newAccount,
		// recreate or saveCredentials stored under the same keys.
		VendorAccount acc = VendorConfig.getInstance(context).getAccount();
		acc.setRtuLogin(userName);
		acc.setRtuPassword(password);
		acc.save(context);
		authNode.save(context, 0);
		SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// support for only 1 account at one moment
		editor.putBoolean("is_logged0", this.isLogged);
		editor.putString("rtu_terminal_id0", mSelectedTerminalId);// support for only 1 account at one moment
		editor.putBoolean("auto_sync0", this.requestAutoSync); // support for only 1 account at one moment
		editor.commit();
	}

	/**
	 * Writes only auto_sync0, leaving the login flag and terminal id untouched.
	 */
	private void saveRequestAutoSync(Context context) {
		SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("auto_sync0", this.requestAutoSync); // support for only 1 account at one moment
		editor.commit();
	}

	/**
	 * Updates vendor account credentials and refreshes stored profile state when done.
	 * @param context
	 * @param listener
	 */
	public void recreate(final Context context, final RecreateOperationListener listener) {
		// The vendor account updates the credentials first; preference changes wait until its
		// callback reaches the wrapper below.
		RtuLog.d("dbg", "replace account: " + userName);
		final SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE);
		// The editor is created here and captured by the wrapper, so its writes are only committed
		// inside the callback.
		final SharedPreferences.Editor editor = pref.edit();

		// A changed username resets the terminal and requests auto sync; with the same username
		// the terminal is kept unless authNode differs from the stored copy.
		RecreateOperationListener wrapperListener = new RecreateOperationListener() {
			@Override
			public void onOperationCompleted(boolean usernameChanged) {
				if (usernameChanged) {
					// support for only 1 account at one moment
					editor.putString("rtu_terminal_id0", "");
					// Also marks the profile as logged in, because the callback follows a
					// successful credential update.
					editor.putBoolean("is_logged0", true);
					editor.putBoolean("auto_sync0", true); // support for only 1 account at one moment
					editor.commit();
					authNode.save(context, 0);// support for only 1 account at one moment
				} else {
					// support for only 1 account at one moment
					if (authNodeChanged(context)) {
						// authNodeChanged reads the stored slot 0 copy, so it must run before
						// authNode.save below; after the save it would compare authNode with
						// itself.
						editor.putString("rtu_terminal_id0", "");
					} else {
						// support for only 1 account at one moment
						editor.putString("rtu_terminal_id0", mSelectedTerminalId);
					}
					editor.putBoolean("is_logged0", true);// support for only 1 account at one moment
					editor.commit();
					// Saving authNode after the comparison makes the next recreate compare against
					// this node.
					authNode.save(context, 0);// support for only 1 account at one moment
				}
				// The caller's listener is optional and is called only after preferences are
				// committed and authNode saved.
				if (listener != null) {
					listener.onOperationCompleted(usernameChanged);
				}
			}
		};
		VendorConfig.getInstance(context).getAccount()
				.updateRtuCredentials(context, userName, password, wrapperListener);
	}

	private boolean authNodeChanged(Context context) {
		// Compares the in-memory node with the one last persisted in slot 0.
		AuthNode savedAuthNode = AuthNode.load(context, 0);
		return !authNode.equals(savedAuthNode);
	}

	public void loadAdvancedTerminals()
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		// Dereferences mAccountInfo directly, so loadTerminalsListAndAccountInfo must have run
		// first.
		RTUTerminals terminals = authNode.getUserTerminals(userName, password);
		mAccountInfo.loadTerminals(terminals.terminals);
		// availableTerminals is the free-slot count that tryToCreateTerminalAutomatically and
		// tryToReuseSingleTerminal check before creating anything.
		mAccountInfo.availableTerminals = terminals.availableCount;
	}

	/**
	 * Creates new user terminal on server
	 * @param desc - terminal name
	 * @param deviceId - terminal deviceId
	 * @return created terminal
	 * @throws RtuConnectionException
	 * @throws RtuParserErrorException
	 * @throws RtuCommandErrorException
	 * @throws RtuNetworkErrorException
	 */
	public RtuTerminalInfo createUserTerminal(String desc, String deviceId)
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		RtuTerminalInfo newTerminal;
		// With GCM the push flag is true only when a stored token is non-empty; without GCM the
		// flag is true and no token is sent. The description is sent as desc@deviceId, so "Phone"
		// and "42" become "Phone@42".
		if (mAccountInfo.isGcmAvailable()) {
			String deviceToken = CloudMessagingService.loadRegistrationId(this.context);
			newTerminal = authNode.createUserTerminal(userName, password, desc + "@" + deviceId, !TextUtils.isEmpty(deviceToken), deviceToken);
		} else {
			newTerminal = authNode.createUserTerminal(userName, password, desc + "@" + deviceId, true, null);
		}
		if(newTerminal != null) {
			RtuLog.d("add terminal to the list");
		}
		// The returned terminal is added to the local list, so later name generation and lookups
		// see it without a reload.
		mAccountInfo.addTerminalToList(newTerminal);
		return  newTerminal;
	}

	public boolean editUserTerminal(String guid, String name, String deviceId)
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		boolean result;
		// Same token rule as createUserTerminal: with GCM the current stored token is sent, and
		// the push flag follows whether it is empty.
		if (mAccountInfo.isGcmAvailable()) {
			String deviceToken = CloudMessagingService
					.loadRegistrationId(this.context);
			result = authNode.editUserTerminal(userName, password, guid,
					name + "@" + deviceId, !TextUtils.isEmpty(deviceToken),
					deviceToken);
		} else {
			result = authNode.editUserTerminal(userName, password, guid, name
					+ "@" + deviceId, true, null);
		}
		if (result) {
			// The local description is updated only after the server reports success, with the
			// same name@deviceId form sent to the server.
			mAccountInfo.setTerminalDesc(guid, name + "@" + deviceId);
		}
		return result;
	}

	public boolean unregisterGcmOnRtu() {
		// Starts true, so when GCM is not available the method reports success without contacting
		// the server.
		boolean result = true;
		try {
			if (mAccountInfo.isGcmAvailable()) {
				// Re-sends the current terminal's description and device id with the push flag off
				// and an empty token.
				result = authNode.editUserTerminal(userName, password,
						mTerminal.id, mTerminal.desc + "@" + mTerminal.deviceId,
						false, "");
			}
		} catch (Exception e) {
			RtuLog.d(e.toString() + " while performing unregisterGcmOnRtu()");
			// Any exception is logged and turned into false, including one raised when mTerminal
			// or mAccountInfo is null.
			result = false;
		}
		return result;
	}

	public SIPCredentials deleteUserTerminal(String id)
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		// The server returns credentials; non-empty login and password mean the terminal was kept
		// and switched to SIP mode, otherwise it was removed.
		SIPCredentials newCred = authNode.deleteUserTerminal(userName, password, id);
		if(newCred.login != null && !newCred.login.isEmpty() && newCred.password != null && !newCred.password.isEmpty()) {
			RtuLog.d("switch to SIP mode");
			mAccountInfo.switchTerminalToSIPMode(id, newCred);
		} else {
			RtuLog.d("really remove terminal");
			mAccountInfo.removeTerminalFromList(id);
			// Returning null tells the caller the terminal is gone, not switched.
			newCred = null;
		}
		return newCred;
	}

	public ArrayList<RtuServerMissedCallInfo> getServerMissedCalls()
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		// Passes straight to the server; nothing is cached here.
		return authNode.getServerMissedCalls(userName, password);
	}

	public void deleteServerMissedCalls(ArrayList<String> guids)
			throws RtuConnectionException, RtuParserErrorException,
			RtuCommandErrorException, RtuNetworkErrorException {
		// The guids are those the server returned with getServerMissedCalls.
		authNode.deleteServerMissedCalls(userName, password, guids);

	}

	/**
	 * Indicates whether presence of registration.
	 */
	public boolean hasRegistration() {
		// All three must hold: account info loaded, at least one terminal in it, and a terminal
		// chosen into mTerminal.
		return mAccountInfo != null && mAccountInfo.hasTerminals() && mTerminal != null;
	}

	/**
	 * Loads account info with terminals list and system info.
	 */
	public void loadTerminalsListAndAccountInfo(Context context) throws RtuConnectionException,
            RtuParserErrorException, RtuNetworkErrorException {
		// The previous system info is kept because connect replaces mAccountInfo, and reusing it
		// avoids a second request on a reconnect.
		RtuSystemInfo systemInfo = null;
		if(mAccountInfo != null) {
			systemInfo = mAccountInfo.systemInfo;
		}
		mAccountInfo = authNode.connect(userName, password);
		if(systemInfo == null) {
			// Fetched only when no earlier account info held it, for example on the first load
			// after loadAccount.
			systemInfo = RtuClientConnection.getSystemInfo(authNode.getWorkingServer(), userName, password, authNode.getDomain());
		}
		mAccountInfo.loadSystemInfo(systemInfo);
	}

	public void setSelectedTerminalId(String terminalID) {
		// Changes only memory; save or saveCredentials persists the id.
		RtuLog.d("dbg", "selectTerminal with id: " + terminalID);
		mSelectedTerminalId = terminalID;
	}

	public void saveCredentials() {
		// Needs a non-null context whenever the account info contains the selected terminal, since
		// the preferences are opened through it.
		RtuLog.d("dbg", "saveCredentials: accountInfo is " + (mAccountInfo == null ? "null" : "not null"));
		if(mAccountInfo != null) {
			// An empty or unknown id finds no terminal, so nothing is written and the previous
			// stored credentials stay.
			RtuTerminalInfo terminal = mAccountInfo.getTerminals().get(mSelectedTerminalId);
			if(terminal != null) { // if terminal list (default or advanced) contains such terminal
				// refresh current auth name and password
				SharedPreferences pref = context.getSharedPreferences("sip_profiles", Context.MODE_PRIVATE); // support for only 1 account at one moment
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("current_auth_name0", terminal.user); // support for only 1 account at one moment
				editor.putString("current_auth_pass0", terminal.password); // support for only 1 account at one moment
				// The id is written with the credentials so checkSavedSelectedTerminal can later
				// match them as a set.
				editor.putString("rtu_terminal_id0", mSelectedTerminalId); // support for only 1 account at one moment
				RtuLog.d("dbg", "save credentials: authName: " + terminal.user);
				editor.commit();

			}
		}
	}

	/**
	 * Returns terminal list as array of strings.
	 * @return terminals list as array of strings.
	 */
	public String[] getTerminalsAsTextArray() {
		if (mAccountInfo == null) {
			throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
		}
		// Holds terminal ids, not descriptions, in the map's iteration order.
		String[] terminals = new String[mAccountInfo.getTerminals().size()];

		int i = 0;
		for (Map.Entry<String, RtuTerminalInfo> entry : mAccountInfo.getTerminals().entrySet()) {
			RtuTerminalInfo term = entry.getValue();
			terminals[i] = term.id;
			i++;
		}
		return terminals;
	}

	/**
	 * Indicates whether presence of terminals.
	 */
	public boolean hasTerminals() {
		// False while account info is not loaded, without throwing.
		return mAccountInfo != null ? mAccountInfo.hasTerminals() : false;
	}

	public boolean checkSavedSelectedTerminal() throws RtuConnectionException, RtuCommandErrorException, RtuNetworkErrorException, RtuParserErrorException {
		// Accepts the saved terminal only if it is an Android RTU client and its SIP user and
		// password equal the ones stored by saveCredentials.
		RtuLog.d("checkSavedSelectedTerminal()");
		boolean result = false;
		// With no saved id this returns false before the account-info check, so it does not throw
		// even when account info is missing.
		if (!mSelectedTerminalId.isEmpty()) {
			RtuLog.d("checkSavedSelectedTerminal: selectedTerminal = " + mSelectedTerminalId);
			if (mAccountInfo == null) {
				throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
			}

			boolean isTerminalFound = false;
			RtuTerminalInfo terminal = mAccountInfo.getTerminals().get(mSelectedTerminalId);
			if (terminal != null) {// if terminal list (default or advanced) contains such terminal
				RtuLog.d("checkSavedSelectedTerminal: found terminal: " + terminal);
				// Other kinds or client types are never reused from the saved id, even if their id
				// matches.
				if (terminal.kind.equals(RtuTerminalInfo.RTU_CLIENT) && terminal.clientType.equals("Android")) {
					final SharedPreferences preferences = context.getSharedPreferences(
							"sip_profiles", Context.MODE_PRIVATE);
					String authName = preferences.getString("current_auth_name0", ""); // support for only 1 account at one moment
					String authPassword = preferences.getString("current_auth_pass0", ""); // support for only 1 account at one moment
					RtuLog.d("checkSavedSelectedTerminal: current authName: " + authName);
					// obtained terminal has not null authName and password
					if (terminal.user != null && terminal.password != null
							&& terminal.user.equals(authName) && terminal.password.equals(authPassword)) {
						// Both stored values must match; a password changed on the server makes
						// the saved terminal unusable here.
						isTerminalFound = true;
					}
				}
			}
			if (isTerminalFound) {
				// The token check may call the server before mTerminal is set, so an exception
				// there leaves the current terminal unchanged.
				checkDeviceToken(terminal);
				mTerminal = terminal;
				saveCredentials();
				result = true;
			}
		}
		return result;
	}

	private void checkDeviceToken(RtuTerminalInfo terminal)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		// Only with GCM; the local token is compared with the one the server holds for this
		// terminal, and any difference triggers an edit.
		if (mAccountInfo.isGcmAvailable()) { //if GCM is available trying to edit device token for created terminal
			String deviceToken = CloudMessagingService.loadRegistrationId(context);
			RtuLog.d("checkDeviceToken:");
			RtuLog.d("localToken: " + deviceToken);
			RtuLog.d("terminalToken: " + terminal.deviceToken);

			if(!deviceToken.contentEquals(terminal.deviceToken)) {
				updateDeviceToken(terminal);
			}
		}
	}

	public void updateDeviceToken(RtuTerminalInfo terminal)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		// Re-sends the terminal's current description and device id; editUserTerminal adds the
		// fresh local token.
		editUserTerminal(terminal.id, terminal.desc, terminal.deviceId);
	}

	public boolean checkTerminalByDeviceId(String deviceId)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		RtuLog.d("dbg", "checkTerminalByDeviceId(): " + deviceId);
		// Unlike checkSavedSelectedTerminal, this throws even before looking at the id.
		if (mAccountInfo == null) {
			throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
		}
		// Takes the first terminal, in map iteration order, whose device id is non-empty and
		// equal; terminals without a device id are skipped.
		for (RtuTerminalInfo terminal : mAccountInfo.getTerminals().values()) {
			if(!TextUtils.isEmpty(terminal.deviceId)){
				if(terminal.deviceId.equals(deviceId)) {
					// The terminal is selected before the token check, so an exception from the
					// server still leaves it selected in memory.
					mTerminal = terminal;
					mSelectedTerminalId = terminal.id;
					checkDeviceToken(terminal);
					saveCredentials();
					return true;
				}
			}
		}
		return false;
	}

	public boolean tryToReuseSingleTerminal(String deviceId, RtuRegistrationManager.RtuEventsListener listener)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		RtuLog.d("dbg", "tryToReuseSingleTerminal(): " + deviceId);
		// Throws before anything else, so account info must be loaded even when a terminal is
		// already selected.
		if (mAccountInfo == null) {
			throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
		}
		RtuLog.d("dbg", "tryToReuseSingleTerminal(): mSelectedTerminalId = " + (TextUtils.isEmpty(mSelectedTerminalId) ? "(EMPTY)" : mSelectedTerminalId));
		if (TextUtils.isEmpty(mSelectedTerminalId)) {
			// do nothing if selected terminal is not empty
			if (mAccountInfo.getTerminals().size() == 1) {
				// Reuse only when exactly one terminal exists and the account has no free slot,
				// e.g. a one-terminal limit already used by another device.
				if (mAccountInfo.availableTerminals == 0 && mAccountInfo.firstTerminal() != null) {

					// The old description is read before reuseTerminal deletes the terminal and
					// removes it from the local list.
					String oldName = mAccountInfo.firstTerminal().desc;
					RtuLog.d("dbg", "tryToReuseSingleTerminal() oldName: " + oldName);

					mTerminal = reuseTerminal(mAccountInfo.firstTerminal(), deviceId);

					// mTerminal is left null here and mSelectedTerminalId is unchanged.
					if(mTerminal == null) {
						return false;
					}
					if (!TextUtils.isEmpty(oldName)) {
						// The listener is called only when the old terminal had a description, so
						// it must be non-null in that case.
						listener.singleTerminalReused(this, oldName);
					}

					// The id of the newly created terminal replaces the empty selection, and
					// saveCredentials then persists it with its SIP credentials.
					mSelectedTerminalId = mTerminal.id;

					saveCredentials();
					return true;
				}
			}
		}
		return false;
	}

	public boolean tryToCreateTerminalAutomatically(String deviceId)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		// Throws before checking free slots, so account info must be loaded first.
		RtuLog.d("dbg", "checkTerminalByDeviceId(): " + deviceId);
		if (mAccountInfo == null) {
			throw new RuntimeException("AccountInfo must be loaded. See loadTerminalsAndAccountInfo()");
		}

		// availableTerminals comes from loadAdvancedTerminals; with zero free slots the caller can
		// try tryToReuseSingleTerminal instead.
		if (mAccountInfo.availableTerminals > 0) {
			mTerminal = createUserTerminalAutomatically(deviceId);
			if(mTerminal == null) {
				return false;
			}
			mSelectedTerminalId = mTerminal.id;

			saveCredentials();
			return true;
		}
		return false;
	}

	private String generateTerminalName() {
		// The base name is "Android", the manufacturer and the model joined by spaces; an index or
		// shortening is applied below.
		String name = "Android "+ Build.MANUFACTURER + " " + Build.MODEL;
		String index = "";
		if (getAccountInfo() != null) {
			if (!getAccountInfo().getTerminals().isEmpty()) {
				// Incrementing name for duplicates
				int nextIndex = 2;
				// Tries the base name, then " - 2", " - 3" and so on, until no terminal
				// description equals the candidate. With "Android M X1" and "Android M X1 - 2"
				// taken, the third pass gives index 3.
				while (true) {
					boolean isUnique = true;
					String candidate = name;
					if (!index.isEmpty()) {
						candidate += " - " + index;
					}
					for (RtuTerminalInfo terminalInfo : getAccountInfo().getTerminals()
							.values()) {
						if (terminalInfo.desc.equals(candidate)) {
							// name is duplicated
							isUnique = false;
							index = String.valueOf(nextIndex);
							nextIndex++;
							break;
						}
					}
					if (isUnique) {
						break;
					}
				}
			}
		} else {
			// Without account info the base name is used unchecked, still subject to the
			// shortening below.
			RtuLog.e("Cannot check terminal name - terminals info is not available");
		}
		// Shortening to 32 characters is applied only when no index was added; a suffixed name
		// keeps its full length.
		if(!index.isEmpty()) {
			// append index to make the name unique
			name += " - " + index;
		} else {
			// With a 10-character manufacturer and a 20-character model the name is 39 characters;
			// dropping "Android " gives 31, so the manufacturer is kept. replace removes every
			// occurrence, including any inside the model.
			if(name.length() > 32) {
				// remove "Android " substring
				name = name.replace("Android ", "");
			}
			// Runs only if the name is still too long; the result can still exceed 32 characters.
			if(name.length() > 32) {
				// remove manufacturer name
				name = name.replace(Build.MANUFACTURER + " ", "");
			}
		}
		return name;
	}

	public RtuTerminalInfo createUserTerminalAutomatically(String deviceId)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {

		// The generated name becomes the desc half of desc@deviceId sent by createUserTerminal.
		String desc = generateTerminalName();
		return createUserTerminal(desc, deviceId);
	}

	public RtuTerminalInfo reuseTerminal(RtuTerminalInfo firstTerminal,
	                                     String deviceId) throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {

		// The old terminal is deleted first, so the new one is created in the slot that deletion
		// frees.
		fullDeleteTerminal(firstTerminal);

		return createUserTerminalAutomatically(deviceId);
	}

	public void fullDeleteTerminal(RtuTerminalInfo firstTerminal)
			throws RtuConnectionException, RtuCommandErrorException,
			RtuNetworkErrorException, RtuParserErrorException {
		// Only these two kinds are deleted; a terminal of any other kind is left in place, yet
		// reuseTerminal still tries to create a new one.
		if (firstTerminal.kind.equals(RtuTerminalInfo.LATENT_RTU_CLIENT)) {
			deleteUserTerminal(firstTerminal.id);
		} else if (firstTerminal.kind.equals(RtuTerminalInfo.RTU_CLIENT)) {
			// RTUClient terminal needs two deletions to be fully removed
			deleteUserTerminal(firstTerminal.id);
			// With deleteUserTerminal's handling, a first call that returns non-empty SIP
			// credentials keeps the terminal in SIP mode; the second call is the one that can
			// remove it from the list.
			deleteUserTerminal(firstTerminal.id);
		}
	}

	public void loadAccountInfoFromTerminal(RtuTerminalInfo info) {
		// An explicit choice skips the kind, credential and token checks used by the other
		// selection paths.
		mTerminal = info;
		mSelectedTerminalId = info.id;
		saveCredentials();
	}

	public void loadAccountInfoFromTerminal(String terminalId) {
		// An id missing from the loaded list throws a RuntimeException instead of leaving the
		// selection empty.
		RtuTerminalInfo terminal = mAccountInfo.getTerminals().get(terminalId);
		if(terminal == null) {
			throw new RuntimeException("terminal with id " + terminalId + " not found");
		}
		loadAccountInfoFromTerminal(terminal);
	}

	public String getSipId() {
	 	// Needs account info loaded; there is no null check.
	 	return mAccountInfo.id;
	}

	public String getAuthName() {
		// The terminal's SIP user wins; with no terminal chosen but terminals present, "" is
		// returned; an account without terminals uses its own name.
		if(mTerminal != null) {
			return mTerminal.user;
		} else {
			if(mAccountInfo.hasTerminals()) {
				return "";
			} else {
				return mAccountInfo.name;
			}
		}
	}

	public String getAuthPassword() {
		// Mirrors getAuthName: terminal password, then "" while terminals exist, then the account
		// password.
		if(mTerminal != null) {
			return mTerminal.password;
		} else {
			if(mAccountInfo.hasTerminals()) {
				return "";
			} else {
				return mAccountInfo.password;
			}
		}
	}

	public String getVoicemailNumber() {
		String vmNumber = "";
		RtuAccountInfo accountInfo = getAccountInfo();
		if (accountInfo != null) {
			vmNumber = accountInfo.getVoicemailNumber();
			// Never returns null: "" when account info is missing or has no voicemail number.
			if (vmNumber == null) {
				vmNumber = "";
			}
		}

		return vmNumber;

	}

	public String getSipServer() {
		// Reads whichever SIP listener nextListener has advanced to.
		return mAccountInfo.getCurrentSipListener().server;
	}

	public String getSipServerPort() {
		// The resource flag forces the hard-coded port; otherwise the listener port is used, and
		// an empty one falls back to 5060, the standard SIP port.
		boolean useHardcodedPort = context.getResources().getBoolean(R.bool.use_hardcoded_port);
		return useHardcodedPort ? context.getResources().getString(R.string.hardcoded_port)
				: mAccountInfo.getCurrentSipListener().port.isEmpty() ? "5060" : mAccountInfo
				.getCurrentSipListener().port;
	}

	public boolean nextListener() {
		// Moves account info to the next SIP listener; the result comes from account info, and
		// getSipServer and getSipServerPort follow the new current one.
		return mAccountInfo.nextListener();
	}

	public RtuAccountInfo getAccountInfo() {
		return mAccountInfo;
	}

	public String getSelectedTerminal() {
		return mSelectedTerminalId;
	}

	public RtuSystemInfo getSystemInfo() throws RtuNetworkErrorException {
		// Always asks the server; the copy cached in account info is not used or updated.
		return authNode.getSystemInfo(this.userName, this.password);
	}

	public List<RtuGroupInfo> loadGroupList() throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		// The returned groups can be passed to loadContactList.
		return authNode.getGroupList(this.userName, this.password);
	}

	public List<RtuContactInfo> loadContactList(List<RtuGroupInfo> groups) throws RtuNetworkErrorException, RtuParserErrorException {
			return this.authNode.getContactList(this.userName, this.password, groups);
	}

	public String createNewGroup(String groupTitle) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		return authNode.createGroupContact(this.userName, this.password, groupTitle);
	}

	public boolean deleteGroup(String groupGuid) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		return authNode.deleteGroupContact(this.userName, this.password, groupGuid);
	}

	public boolean editGroup(String groupGuid, String title) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
		return authNode.editGroupContact(this.userName, this.password, groupGuid, title);
	}

	public String getVCard(String guid) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
		return authNode.getVCard(userName, password, guid);
	}

	public String uploadContact(String name, String number, String contactGuid, String groupGuid, String email, String jid, String vcard) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		return authNode.createContact(userName, password, contactGuid, groupGuid, name, number, email, jid, vcard);
	}

	public boolean addContactToGroup(String contactGuid, String groupGuid) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
		return authNode.addContactToGroup(userName, password, contactGuid, groupGuid);
	}

	public boolean deleteContact(String groupGuid, String contactGuid) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		return authNode.deleteContact(userName, password, groupGuid, contactGuid);
	}

	public boolean editContact(String guid, String name, String number, String email, String jid, String vcard) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
		return authNode.editContact(userName, password, guid, name, number, email, jid, vcard);
	}

	public RtuTerminalInfo findSelectedTerminal() {
		// Returns null when the selected id is empty or not in the loaded list.
		return mAccountInfo.getTerminals().get(getSelectedTerminal());
	}

	public String getTerminalText() {
		// Returns "" instead of throwing while account info is missing or has no terminals.
		if (!hasTerminals()) {
			return "";
		}
		final RtuTerminalInfo selectedTerminal = findSelectedTerminal();
		if (selectedTerminal == null) {
			return "";
		}

		//Old versions of RTU show terminal id instead of description
		if (!getAccountInfo().systemInfo.rtuVersion.isSupportAdvancedTerminals()) {
			// Servers without advanced terminal support show the id in place of the description,
			// so the id is returned.
			return selectedTerminal.id;
		} else {
			return selectedTerminal.desc;
		}
	}

	public void logout(Context context) {
		// Logs out without storing an error.
		logout(context, null);
	}

	public void logout(Context context, String errorMessageId) {
		// Cleared first so that save below persists is_logged0 as false.
		isLogged = false;
		SoftphoneManager.get(context).getCallManager().clearCallLog();
		save(context);
		if (errorMessageId != null) {
			// Only a non-null id is stored.
			Utils.saveError(context, errorMessageId);
		}
		Intent intent = new Intent(context, RtuGcmLogoutService.class);
		// The service receives a parceled copy of this profile, including credentials and selected
		// terminal, without context.
		intent.putExtra("rtu_profile", this);
		context.startService(intent);
	}

	public boolean isLogged() {
		return isLogged;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are written as bytes 1 and 0, and createFromParcel reads them back as "== 1".
		dest.writeString(userName);
		dest.writeString(password);
		dest.writeParcelable(authNode, 0);
		dest.writeByte(isLogged ? (byte) 1 : (byte) 0);
		dest.writeByte(requestAutoSync ? (byte) 1 : (byte) 0);
		dest.writeParcelable(mAccountInfo, 0);
		dest.writeString(mSelectedTerminalId);
		dest.writeParcelable(mTerminal, 0);
	}

	/**
	 * Reads the fields in writeToParcel's order through the constructor, so requestAutoSync is
	 * first reset to false and then replaced by the parceled byte.
	 */
	public static final Parcelable.Creator<RtuProfile> CREATOR = new Creator<RtuProfile>() {
		@Override
		public RtuProfile createFromParcel(Parcel source) {
			String userName = source.readString();
			String password = source.readString();
			// getClass() here is the anonymous Creator class, so its class loader is used to
			// restore the nested Parcelables.
			AuthNode authNode = source.readParcelable(getClass().getClassLoader());
			RtuProfile profile = new RtuProfile(userName, password, authNode);
			profile.isLogged = source.readByte() == 1;
			profile.requestAutoSync = source.readByte() == 1;
			profile.mAccountInfo = source.readParcelable(getClass().getClassLoader());
			profile.mSelectedTerminalId = source.readString();
			profile.mTerminal = source.readParcelable(getClass().getClassLoader());
			return profile;
		}

		@Override
		public RtuProfile[] newArray(int size) {
			return new RtuProfile[size];
		}

	};

	public String getPassword() {
		return this.password;
	}

	@Override
	public String toString() {
		// Includes the password and authNode's own toString.
		return "{" + userName + ", " + password + ", " + authNode.toString() + "}";
	}

	public boolean isNeedToRequestAutoSync(Context context) {
		// True at most once per pending request: if automatic sync is off, the flag is cleared,
		// persisted and true is returned. If sync is already on, the flag stays set and false is
		// returned.
		if(requestAutoSync) {
			boolean automaticallySync = isAutoSyncEnabled(context);
			if (!automaticallySync) {
				requestAutoSync = false;
				saveRequestAutoSync(context);
				return true;
			}
		}
		return false;
	}

	public void setAutoSync(Context context, boolean autoSync) {
		// Goes straight to the vendor account; requestAutoSync is not changed.
		VendorConfig.getInstance(context).getAccount().setAutoSync(context, autoSync);
	}

	public boolean isAutoSyncEnabled(Context context) {
		return VendorConfig.getInstance(context).getAccount().isAutoSyncEnabled(context);
	}

	public RtuCallForwardingInfo getDoNotDisturbSettings() throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException, HttpHostConnectException {
		return authNode.getDoNotDisturbSettings(this.userName, this.password);
	}

	public ArrayList<RtuCallForwardingInfo> getCallForwardingSettings() throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException, HttpHostConnectException {
		// Needs account info with system info loaded, because the server version chooses how
		// forwarding is requested.
		return authNode.getCallForwardingSettings(userName, password, getAccountInfo().getSystemInfo().rtuVersion);
	}

	public boolean editDoNotDisturbSettings(boolean isEnabled, String guid) throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
		return authNode.editDoNotDisturbSettings(this.userName, this.password, isEnabled, guid);
	}

	public boolean createCallForwardingSettings(ArrayList<RtuCallForwardingInfo> forwardingInfoList) throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
		// Uses the same cached server version as getCallForwardingSettings.
		return authNode.createCallForwardingSettings(this.userName, this.password, forwardingInfoList, getAccountInfo().getSystemInfo().rtuVersion);
	}

	public boolean deleteCallForwardingSettings(ArrayList<RtuCallForwardingInfo> forwardingInfoList) throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
		return authNode.deleteCallForwardingSettings(this.userName, this.password, forwardingInfoList);
	}

	public boolean editCallForwardingSettings(ArrayList<RtuCallForwardingInfo> forwardingInfoList) throws RtuConnectionException, RtuParserErrorException, RtuCommandErrorException, RtuNetworkErrorException {
		return authNode.editCallForwardingSettings(this.userName, this.password, forwardingInfoList);
	}

	public void clearSelectedTerminal() {
		// Clears only memory; the stored rtu_terminal_id0 keeps the old id until save or
		// saveCredentials writes again.
		mSelectedTerminalId = "";
	}

	/**
	 * Retrieves voicemail message list from server
	 * @return voicemail info list
	 */
	public ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages() throws RtuNetworkErrorException, RtuCommandErrorException, RtuConnectionException, RtuParserErrorException {
		// Fetched from the server on each call; nothing is cached here.
		return authNode.getVoicemailMessages(userName, password);
	}

	/**
	 * Called once the vendor account has updated the credentials; usernameChanged tells recreate
	 * whether to reset the terminal choice.
	 */
	public interface RecreateOperationListener {

		void onOperationCompleted(boolean usernameChanged);
	}

}
