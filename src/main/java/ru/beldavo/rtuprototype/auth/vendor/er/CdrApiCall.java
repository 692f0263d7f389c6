/*
 * Declares the call-cost lookup: the action, the number to price as input, and the price, area
 * name and called number as outputs. Its getTask returns a CdrTask and, unlike the other calls
 * here, backfills all three connection inputs (login, billing URL and billing access token) from
 * the account values when the intent does not carry them.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.api.task.CdrTask;

public class CdrApiCall extends ErApiCall
{
    public static final String ACTION = "AuthService.vendor.er.get_call_cost.ACTION";
    public static final String ACTION_RESPONSE = ACTION + ".RESPONSE";
    public static final String EXTRA_CDR_PRICE = "AuthService.vendor.er.get_call_cost.EXTRA.out.price";
    public static final String EXTRA_CDR_AREA_NAME = "AuthService.vendor.er.get_call_cost.EXTRA.out.area_name";
    public static final String EXTRA_CDR_CALLED_NUMBER = "AuthService.vendor.er.get_call_cost.EXTRA.out.called_number";
    public static final String EXTRA_CDR_NUMBER = "AuthService.vendor.er.get_call_cost.EXTRA.in.number";
    public static final String EXTRA_URL_BILLING = "AuthService.vendor.er.get_call_cost.EXTRA.in.url_billing";
    public static final String EXTRA_LOGIN = "AuthService.vendor.er.get_call_cost.EXTRA.in.login";
    public static final String EXTRA_ACCESS_TOKEN_BILLING = "AuthService.vendor.er.get_call_cost.EXTRA.in.access_token_billing";

    public CdrApiCall(Intent intent)
    {
        super(intent);
    }

    @Override
    public Task getTask()
    {
        Task result = new CdrTask(this);

        // The three checks are independent, so a caller may pass some values and leave the rest to
        // the account. For example, an intent that carries only the number gets its login, URL and
        // token from the account, for each of them that is set there.
        String login = getIntent().getStringExtra(EXTRA_LOGIN);
        if (login == null && mLogin != null) {
            getIntent().putExtra(EXTRA_LOGIN, mLogin);
        }

        String billingUrl = getIntent().getStringExtra(EXTRA_URL_BILLING);
        if (billingUrl == null && mBillingUrl != null) {
            getIntent().putExtra(EXTRA_URL_BILLING, mBillingUrl);
        }

        String accessTokenBilling = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN_BILLING);
        if (accessTokenBilling == null && mAccessTokenBilling != null) {
            getIntent().putExtra(EXTRA_ACCESS_TOKEN_BILLING, mAccessTokenBilling);
        }

        return result;
    }
}
