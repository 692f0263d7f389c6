/*
 * Base for factories that hand work to an optional next ApiCallFactory. Both interface methods
 * forward to it, and when there is no delegate both return null. A subclass can override either
 * method and call super to pass other requests down the chain.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.AbstractApiCall;
import ru.beldavo.rtuprototype.common.Attribute;

public abstract class ChainedApiCallFactory implements ApiCallFactory {
	
	protected final VendorConfig mConfig;
	private final ApiCallFactory mFactory;

	/**
	 * With no delegate the chain ends here, so both factory methods return null.
	 */
	public ChainedApiCallFactory(VendorConfig config) {
		this(config, null);
	}
	
	public ChainedApiCallFactory(VendorConfig config, ApiCallFactory factory) {
		mConfig = config;
		mFactory = factory;
	}

	@Override
	public AbstractApiCall createApiCall(Intent request) {
		return mFactory != null? mFactory.createApiCall(request) : null;
	}

	@Override
	public Intent createApiCallIntent(String action, Attribute<?>... attrs) {
		return mFactory != null? mFactory.createApiCallIntent(action, attrs) : null;
	}

}
