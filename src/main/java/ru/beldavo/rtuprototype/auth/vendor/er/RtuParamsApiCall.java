/*
 * Turns an intent for the RTU-params action into an RtuParamsTask. If the intent lacks the billing
 * access token extra, it first fills that extra from the token this call already holds. The string
 * constants are the intent action, the response action, and the extra keys that carry inputs in
 * and the params out.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.api.task.RtuParamsTask;

public class RtuParamsApiCall extends ErApiCall {

	public static final String ACTION = "AuthService.vendor.er.get_rtu_params.ACTION";
	public static final String ACTION_RESPONSE = "AuthService.vendor.er.get_rtu_params.ACTION.RESPONSE";

	public static final String EXTRA_URL_BILLING = "AuthService.vendor.er.get_rtu_params.EXTRA.in.url_billing";
	public static final String EXTRA_ACCESS_TOKEN_BILLING = "AuthService.vendor.er.get_rtu_params.EXTRA.in.access_token_billing";
    public static final String EXTRA_LOGIN = "AuthService.vendor.er.get_rtu_params.EXTRA.in.login";
    public static final String EXTRA_RTU_PARAMS = "AuthService.vendor.er.get_rtu_params.EXTRA.out.rtu_params";

	public RtuParamsApiCall(Intent intent) {
		super(intent);
	}
	
	@Override
	public Task getTask() {
		RtuParamsTask ret = new RtuParamsTask(this);

		// A token already present in the intent is kept; the inherited stored token is only a
		// fallback.
		String billingAccessToken = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN_BILLING);
		if (billingAccessToken == null && mAccessTokenBilling != null) {
			getIntent().putExtra(EXTRA_ACCESS_TOKEN_BILLING, mAccessTokenBilling);
		}

		return ret;
	}
}
