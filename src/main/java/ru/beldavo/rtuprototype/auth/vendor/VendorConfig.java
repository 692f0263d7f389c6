/*
 * Process-wide vendor configuration, chosen once by getInstance from the vendor_auth_type string
 * resource. "ertelecom", in any case, yields ErVendorConfig; any other value yields a generic
 * config that uses the stub account. A config bundles the account, an optional ApiCallFactory and
 * an optional custom auth fragment class, which subclasses set through the protected setters. The
 * two show methods place a fragment into a container inside a caller-supplied transaction. When no
 * custom fragment class is set, or it cannot be built, they fall back to the default fragment.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.lang.reflect.Constructor;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.fragment.CustomAuthFragment;
import ru.beldavo.rtuprototype.auth.fragment.DefaultAuthFragment;
import ru.beldavo.rtuprototype.auth.vendor.er.ErVendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;

public abstract class VendorConfig {
	
	private final VendorAccount mAccount;
	private Context mContext;
	private ApiCallFactory mApiCallFactory;
	private Class<? extends CustomAuthFragment> mAuthFragmentClass;
	private boolean mCdrEnabled;
	

	protected VendorConfig(Context ctx, VendorAccount account) {
		// Keeps the application context so that the singleton does not hold on to an Activity.
		mContext = ctx.getApplicationContext();
		mAccount = account;
		mCdrEnabled = false;
	}
	
	public final Context getContext() {
		return mContext;
	}
	
	public final boolean isCustomAuthAvailable() {
		return mAuthFragmentClass != null;
	}
	
	public abstract boolean isCdrEnabledForNumber(String phoneNumber);

	
	public final VendorAccount getAccount() {
		return mAccount;
	}
	
	public ApiCallFactory getApiCallFactory() {
		return mApiCallFactory;
	}
	
	public Class<? extends CustomAuthFragment> getAuthFragmentClass() {
		return this.mAuthFragmentClass;
	}
	
	/**
	 * Returns false with no change if the container already holds a DefaultAuthFragment. Otherwise
	 * it removes whatever is there and adds a new default fragment. The result tells whether ft
	 * was changed, and committing ft is left to the caller.
	 */
	public boolean showDefaultAuthFragment(FragmentManager fm, FragmentTransaction ft, int containerId) {
		boolean added = false;
		final Fragment found = fm.findFragmentById(containerId);
		if (found != null) {
			if(found instanceof DefaultAuthFragment) {
				return false;
			} else {
				ft.remove(found);
				added = true;
			}
		}
		Fragment newFragment = createAuthFragment(DefaultAuthFragment.class);
		if(newFragment != null) {
			ft.add(containerId, newFragment);
			added = true;
		}
		return added;
	}
	
	/**
	 * Builds the fragment with the custom class instead, and uses the same already-present check.
	 */
	public boolean showCustomAuthFragment(FragmentManager fm, FragmentTransaction ft, int containerId) {
		if(this.mAuthFragmentClass == null) {
			return showDefaultAuthFragment(fm, ft, containerId);
		}
		boolean added = false;
		final Fragment found = fm.findFragmentById(containerId);
		if (found != null) {
			if(mAuthFragmentClass.isInstance(found)) {
				return false;
			}
			ft.remove(found);
			added = true;
		}
		Fragment newFragment = createAuthFragment(mAuthFragmentClass);
		if(newFragment != null) {
			ft.add(containerId, newFragment);
			added = true;
		} else {
			// Building the custom fragment failed, so the default path runs on the same
			// transaction. added stays true if the old fragment was already removed, even when the
			// fallback reports no change.
			added = showDefaultAuthFragment(fm, ft, containerId) || added;
		}
		return added;
	}
	
	protected void setApiCallFactory(ApiCallFactory factory) {
		mApiCallFactory = factory;
	}
	
	protected void setAuthFragmentClass(Class<? extends CustomAuthFragment> clazz) {
		mAuthFragmentClass = clazz;
	}
	
	/**
	 * Needs a public no-argument constructor. Any failure is logged and returns null, which
	 * showCustomAuthFragment answers by falling back to the default fragment.
	 */
	protected CustomAuthFragment createAuthFragment(Class<? extends CustomAuthFragment> fragmentClass) {
		CustomAuthFragment newFragment = null;
		try {
			Constructor<? extends CustomAuthFragment> constructor = fragmentClass.getConstructor();
			newFragment = constructor.newInstance();
		} catch (Exception e) {
			RtuLog.e("Can't instantiate custom auth fragment", e);
		}
		return newFragment;
	}
	
	protected final boolean isCdrEnabled() {
		return mCdrEnabled;
	}
	
	protected final void setCdrEnabled(boolean cdrEnabled) {
		this.mCdrEnabled = cdrEnabled;
	}
	
	private static VendorConfig INSTANCE = null;
	/**
	 * Synchronized so that concurrent first calls build only one instance. Later calls ignore ctx
	 * and return the cached config.
	 */
	public synchronized static VendorConfig getInstance(Context ctx) {
		if(INSTANCE == null) {
			final String authType = ctx.getString(R.string.vendor_auth_type);
			if("ertelecom".equalsIgnoreCase(authType)) {
				INSTANCE = new ErVendorConfig(ctx);
			} else {
				INSTANCE = new GenericVendorConfig(ctx);
			}
		}
		return INSTANCE;
	}
	
	private static final class GenericVendorConfig extends VendorConfig {
		
		protected GenericVendorConfig(Context ctx) {
			super(ctx,  VendorAccount.STUB_ACCOUNT);
		}

		@Override
		public boolean isCdrEnabledForNumber(String phoneNumber) {
			return isCdrEnabled();
		}
		
	}
}
