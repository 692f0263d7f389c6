/*
 * Holds one vendor account's login and password in memory and mirrors them into the Android
 * AccountManager under the app's account type. Plain and secured attributes live in two separate
 * lists. load fills them from the stored account, while create and save write them back. remove,
 * updateRtuCredentials, setAutoSync and isAutoSyncEnabled act on the first stored account. logout
 * acts on the running softphone rather than on the account. The loaded flag is set by a successful
 * create or load and cleared by reset.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.CustomService;
import ru.beldavo.rtuprototype.auth.OneAccountCreateActivity;
import ru.beldavo.rtuprototype.common.Attribute;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.ConnectionStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.RtuProfile;

public abstract class VendorAccount {
	
	/**
	 * Shared instance with no overrides; GenericVendorConfig uses it. Because it is static, every
	 * holder of the stub sees the same attribute lists.
	 */
	public static final VendorAccount STUB_ACCOUNT = new VendorAccount() {
		
	};
	
	
	/**
	 * Each typed attribute class fixes its name, so lookups by ATTR_NAME find it. The no-argument
	 * constructors start with an empty string value.
	 */
	public static final class LoginAttribute extends Attribute.StringAttribute {
		public static final String ATTR_NAME = "login";
		public LoginAttribute() {
			this("");
		}
		public LoginAttribute(String str) {
			super(ATTR_NAME, str);
		}
	}
	public static final class PasswordAttribute extends Attribute.StringAttribute {
		public static final String ATTR_NAME = "password";
		public PasswordAttribute() {
			this("");
		}
		public PasswordAttribute(String str) {
			super(ATTR_NAME, str);
		}
	}
	public static final class RtuLoginAttribute extends Attribute.StringAttribute {
		public static final String ATTR_NAME = "rtu_login";
		public RtuLoginAttribute() {
			this("");
		}
		public RtuLoginAttribute(String str) {
			super(ATTR_NAME, str);
		}
	}
	public static final class RtuPasswordAttribute extends Attribute.StringAttribute {
		public static final String ATTR_NAME = "rtu_password";
		public RtuPasswordAttribute() {
			this("");
		}
		public RtuPasswordAttribute(String str) {
			super(ATTR_NAME, str);
		}
	}
	

	/**
	 * True only after create or load succeeds or a subclass calls setLoaded; reset clears it.
	 */
	private boolean mIsLoaded = false;
	
	
	private List<Attribute<?>> mAttributes;
	/**
	 * Secured attributes are kept apart so toString prints only their names, never their values.
	 */
	private List<Attribute<?>> mSecuredAttributes;

	
	public VendorAccount() {
		mIsLoaded = false;
		mAttributes = new LinkedList<Attribute<?>>();
		mSecuredAttributes = new LinkedList<Attribute<?>>();
	}
	
	public boolean isLoaded() {
		return mIsLoaded;
	}
	
	protected void setLoaded(boolean loaded) {
		mIsLoaded = loaded;
	}
	
	public void reset() {
		clearAllAttributes();
		mIsLoaded = false;
	}
	
	/**
	 * Merges both lists into one array so the varargs create can search plain and secured values
	 * together.
	 */
	public boolean create(Context ctx) {
		List<Attribute<?>> total = new LinkedList<Attribute<?>>();
		total.addAll(this.mAttributes);
		total.addAll(this.mSecuredAttributes);
		return create(ctx, total.toArray(new Attribute<?>[total.size()]));
	}
	
	/**
	 * Looks for the login under "login" and then "rtu_login", and for the password under
	 * "password" and then "rtu_password". It returns false without touching AccountManager if
	 * either is missing or the login is empty. An empty password is accepted.
	 */
	public boolean create(Context ctx, Attribute<?>... attrs) {
		Attribute<?> login = findAttribute(attrs,LoginAttribute.ATTR_NAME);
		if (login == null) {
			login = findAttribute(attrs,RtuLoginAttribute.ATTR_NAME);
		}
		Attribute<?> password = findAttribute(attrs,PasswordAttribute.ATTR_NAME);
		if (password == null) {
			password = findAttribute(attrs,RtuPasswordAttribute.ATTR_NAME);
		}
		if (login == null || password == null || login.getStringValue().isEmpty()) {
			return false;
		}
		AccountManager am = AccountManager.get(ctx);
		Account newAccount = null;
		boolean foundExisting = false;
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		for (Account a: accounts) {
		}
		if(foundExisting) {
			am.setPassword(newAccount, password.getStringValue());
		} else {
			// The new account is named after the login and stores the password.
			newAccount = new Account(login.getStringValue(), ctx.getString(R.string.account_type));
			am.addAccountExplicitly(newAccount, password.getStringValue(), null);
		}
		// Marks the account syncable for the contacts provider so contact sync can run for it.
		ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1);
		// After success, memory holds only the login as a plain attribute and the password as a
		// secured one, whichever name each was found under. Every other attribute passed in or
		// held before is dropped.
		clearAllAttributes();
		addAttribute(login);
		addSecuredAttribute(password);
		mIsLoaded = true;
		return true;
	}
	
	/**
	 * With no stored account, reset empties memory and the method returns false. Otherwise it
	 * prefers the account whose name equals the current login, ignoring case, and falls back to
	 * the first account. For example, login "Bob" matches a stored "bob", and no login at all
	 * picks accounts[0].
	 */
	public boolean load(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		if(accounts.length == 0) {
			reset();
			return false;
		}
		RtuLog.i("Load account, total: " + accounts.length);
		Account foundAccount = null;
		if (getLogin() != null) {
			for(Account a: accounts) {
				if(getLogin().equalsIgnoreCase(a.name)) {
					foundAccount = a;
					break;
				}
			}
		}
		if(foundAccount == null) {
			foundAccount = accounts[0];
		}
		RtuLog.i("Load account with name: " + foundAccount.toString());
		// The existing attributes are replaced wholesale by the stored name and password, under
		// the plain "login" and "password" names.
		clearAllAttributes();
		LoginAttribute login = new LoginAttribute(foundAccount.name);
		addAttribute(login);
		addSecuredAttribute(new PasswordAttribute(am.getPassword(foundAccount)));
		setLoaded(true);
		return true;
	}
	
	/**
	 * With no stored account it delegates to create with the in-memory login and password. A null
	 * from either lookup is skipped by findAttribute and then makes create return false. When an
	 * account exists, only the first account's password is updated and the login is not written. A
	 * missing password attribute gives false.
	 */
	public boolean save(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		if(accounts.length == 0) {
			return create(ctx, findAttribute(LoginAttribute.ATTR_NAME),
					findSecuredAttribute(PasswordAttribute.ATTR_NAME));
		} else {
			// The secured "password" entry must be a PasswordAttribute, or this cast throws
			// ClassCastException.
			PasswordAttribute attr = (PasswordAttribute)findSecuredAttribute(PasswordAttribute.ATTR_NAME);
			if(attr != null) {
				Account a = accounts[0];
				am.setPassword(a, attr.getStringValue());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first account of the type, with no callback, and leaves the in-memory
	 * attributes unchanged.
	 */
	public void remove(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		if(accounts.length != 0) {
			Account a = accounts[0];
			am.removeAccount(a, null, null);
		}
	}
	
	/**
	 * Requires at least one stored account, because accounts[0] is read unchecked. If the login is
	 * unchanged, only the password is updated and the listener gets false. Otherwise the account
	 * is removed; the removal callback stores the new credentials in memory, create(ctx) builds a
	 * fresh account, and the listener gets true.
	 */
	public void updateRtuCredentials(final Context ctx, final String login,
			final String password, final RtuProfile.RecreateOperationListener listener) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		final Account a = accounts[0];
		if (login.equals(getRtuLogin())) {
			am.setPassword(a, password);
			if (listener != null) {
				listener.onOperationCompleted(false);
			}
		} else {
			am.removeAccount(a, new AccountManagerCallback<Boolean>() {
				
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					// These setters replace the plain "login" and secured "password" entries,
					// which create then reads.
					setRtuLogin(login);
					setRtuPassword(password);
					create(ctx);
					if (listener != null) {
						listener.onOperationCompleted(true);
					}
				}
			}, null);
		}
		
	}
	
	/**
	 * Needs at least one stored account, since it uses accounts[0]. Turning sync on also requests
	 * an immediate contacts sync with empty extras; turning it off only clears the flag.
	 */
	public void setAutoSync(Context context, boolean autoSyncOn) {
		RtuLog.d("setAutoSync for " + this.getAttributeStringValue(
				LoginAttribute.ATTR_NAME, "<null>") + ":" + autoSyncOn);
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(context
				.getString(R.string.account_type));
		Account a = accounts[0];
		ContentResolver.setSyncAutomatically(a, ContactsContract.AUTHORITY, autoSyncOn);
		if( autoSyncOn ) {
			ContentResolver.requestSync(a, ContactsContract.AUTHORITY, new Bundle());
		}
	}
	
	public boolean isAutoSyncEnabled(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(context
				.getString(R.string.account_type));
		// Reads the contacts auto-sync flag of the first account, so an account must exist.
		Account a = accounts[0];
		return ContentResolver.getSyncAutomatically(a, ContactsContract.AUTHORITY);
	}

	public final void logout(Context context) {
		logout(context, null);
	}
	
	/**
	 * Logs the softphone profile out only if one exists and is logged in. It then sets the
	 * connection status to None, cancels the voicemail refresh task, raises event 1024, opens the
	 * login screen for editing and stops CustomService. Neither overload touches the stored
	 * account or the attributes.
	 */
	public final void logout(Context context, String errorMsg) {
		RtuProfile profile = SoftphoneManager.get(context).getProfile();
		if (profile != null && profile.isLogged()) {
			profile.logout(context, errorMsg);
		}
		
		// NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK drops the existing
		// back stack beneath it.
		Intent loginIntent = new Intent(context, OneAccountCreateActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.setAction(Intent.ACTION_EDIT);
		SoftphoneManager.get(context).getConnectionStatus().escalateStatus(ConnectionStatus.Status.None);
		SoftphoneManager.get(context).cancelRefreshVoicemailTask();
		
		RtuLog.i("RAISE_EVENT", "RtuProfile -> EVENT_FINISH_ALL");
		SoftphoneManager.get(context).getEventManager()
				.raiseNewEvent(1024);
		
		context.startActivity(loginIntent);
		
		context.stopService(new Intent(context, CustomService.class));
	}

	
	/**
	 * getLogin and getRtuLogin both read the "login" attribute, and both password getters read the
	 * secured "password" attribute. Each returns null when its attribute is absent.
	 */
	public String getLogin() {
		return getAttributeStringValue(LoginAttribute.ATTR_NAME);
	}
	public String getPassword() {
		return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
	}
	public String getRtuLogin() {
		return getAttributeStringValue(LoginAttribute.ATTR_NAME);
	}
	public String getRtuPassword() {
		return getSecuredAttributeStringValue(PasswordAttribute.ATTR_NAME);
	}
	
	public void setRtuLogin(String login) {
		replaceAttribute(new LoginAttribute(login));
	}
	
	public void setRtuPassword(String password) {
		replaceSecuredAttribute(new PasswordAttribute(password));
	}
	
	protected final String getAttributeStringValue(String name) {
		return getAttributeStringValue(name, null);
	}
	
	/**
	 * The default is used only when no attribute has that name. A present attribute returns its
	 * own string value, even an empty one.
	 */
	protected final String getAttributeStringValue(String name, String defaultValue) {
		Attribute<?> attr = findAttribute(name);
		if(attr != null) {
			return attr.getStringValue();
		}
		return defaultValue;
	}
	
	protected final String getSecuredAttributeStringValue(String name) {
		return getSecuredAttributeStringValue(name, null);
	}
	
	protected final String getSecuredAttributeStringValue(String name, String defaultValue) {
		Attribute<?> attr = findSecuredAttribute(name);
		if(attr != null) {
			return attr.getStringValue();
		}
		return defaultValue;
	}
	
	
	public Attribute<?> findAttribute(String name) {
		return findAttribute(mAttributes, name);
	}
	
	protected Attribute<?> findSecuredAttribute(String name) {
		return findAttribute(mSecuredAttributes, name);
	}
	
	/**
	 * Returns a read-only view of the live list, so later changes inside the account show through
	 * it.
	 */
	public List<Attribute<?>> getAttributes() {
		return Collections.unmodifiableList(mAttributes);
	}
	
	protected List<Attribute<?>> getSecuredAttributes() {
		return Collections.unmodifiableList(mSecuredAttributes);
	}
	
	/**
	 * Null is ignored and names are not checked. Repeated adds can leave two attributes with the
	 * same name, and lookups then return the earlier one.
	 */
	protected void addAttribute(Attribute<?> attr) {
		if(attr != null) {
			mAttributes.add(attr);
		}
	}
	
	protected void addSecuredAttribute(Attribute<?> attr) {
		if(attr != null) {
			mSecuredAttributes.add(attr);
		}
	}
	
	protected Attribute<?> replaceAttribute(Attribute<?> newAttribute) {
		return replaceAttribute(mAttributes, newAttribute);
	}
	
	protected Attribute<?> replaceSecuredAttribute(Attribute<?> newAttribute) {
		return replaceAttribute(mSecuredAttributes, newAttribute);
	}
	
	protected void clearAllAttributes() {
		mAttributes.clear();
		mSecuredAttributes.clear();
	}
	
	
	/**
	 * A null login gives null. Matching here is exact and case-sensitive, whereas load ignores
	 * case.
	 */
	protected final Account findAccountByLogin(Context ctx, Attribute<?> login) {
		if(login == null) {
			return null;
		} else {
			return findAccountByLogin(ctx, login.getStringValue());
		}
	}
	
	protected final Account findAccountByLogin(Context ctx, String loginValue) {
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.account_type));
		for (Account a: accounts) {
			if( a.name.equals(loginValue) ) {
				return a;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean notFirst = false;
		sb.append("[");
		for(Attribute<?> attr: mAttributes) {
			if(notFirst) {
				sb.append(", ");
			} else {
				notFirst = true;
			}
			sb.append(attr.getName());
			sb.append("=");
			sb.append(attr.getStringValue());
		}
		
		for(Attribute<?> attr: mSecuredAttributes) {
			if(notFirst) {
				sb.append(", ");
			} else {
				notFirst = true;
			}
			sb.append("has ");
			sb.append(attr.getName());
		}
		sb.append("]");
		
		return sb.toString();
	}
	

	/**
	 * Linear search that returns the first non-null attribute with an equal name. A null array or
	 * a null name gives null.
	 */
	public static Attribute<?> findAttribute(Attribute<?>[] attrs, String name) {
		if(attrs == null || name == null) {
			return null;
		}
		for( Attribute<?> attr: attrs ) {
			if(attr != null && name.equals(attr.getName()) ) {
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * List version of the array lookup above, with the same rules.
	 */
	public static Attribute<?> findAttribute(List<Attribute<?>> attrs, String name) {
		if(attrs == null || name == null) {
			return null;
		}
		for( Attribute<?> attr: attrs ) {
			if(attr != null && name.equals(attr.getName()) ) {
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * Removes the first attribute sharing newAttribute's name, appends newAttribute at the end and
	 * returns the removed one, or null if there was none. For example, [login=a, x=1] with login=b
	 * becomes [x=1, login=b] and returns login=a. A null list or attribute changes nothing.
	 */
	public static Attribute<?> replaceAttribute(List<Attribute<?>> attrs, Attribute<?> newAttribute) {
		if(attrs == null || newAttribute == null) {
			return null;
		}
		Attribute<?> removedAttr = null;
		Attribute<?> sameNamedAttribute = findAttribute(attrs, newAttribute.getName());
		if(sameNamedAttribute != null) {
			attrs.remove(sameNamedAttribute);
			removedAttr = sameNamedAttribute;
		}
		attrs.add(newAttribute);
		return removedAttr;
	}
}
