/*
 * Sets up the vendor with its account, API call factory and login fragment, turns call cost
 * records on, and filters which numbers get them.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Context;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.auth.vendor.er.fragment.ErAuthFragment;

public class ErVendorConfig extends VendorConfig {
	
	public ErVendorConfig(Context ctx) {
		super(ctx, new ErAccount());
		setApiCallFactory(new ErApiCallFactory(this));
		setAuthFragmentClass(ErAuthFragment.class);
		setCdrEnabled(true);
	}
	
	@Override
	public boolean isCdrEnabledForNumber(String number) {
		// A number needs 11 or more characters, except an 11-character one with a leading plus:
		// 12345678901 passes, +1234567890 fails, +12345678901 passes.
		return isCdrEnabled() && 
				number != null && 
				number.length() >= 11 &&
				!(number.startsWith("+") && number.length() == 11);
	}
}
