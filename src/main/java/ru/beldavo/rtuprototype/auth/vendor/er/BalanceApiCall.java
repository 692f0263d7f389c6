/*
 * Declares the balance request on the billing side: its action, the extra keys for its inputs and
 * for the balance outputs, and a getTask that returns a BalanceTask. Of the inputs, only the
 * billing access token is backfilled from the vendor account; the URL and login are not.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.api.task.BalanceTask;

public class BalanceApiCall extends ErApiCall
{
    public static final String ACTION = "AuthService.vendor.er.get_balance.ACTION";
    public static final String ACTION_RESPONSE = ACTION + ".RESPONSE";
    public static final String EXTRA_BALANCE_IN_KOPECKS = "AuthService.vendor.er.get_balance.EXTRA.out.balance_in_kopecks";
    public static final String EXTRA_BALANCE_KOPECKS = "AuthService.vendor.er.get_balance.EXTRA.out.balance_kopecks";
    public static final String EXTRA_BALANCE_RUBLES = "AuthService.vendor.er.get_balance.EXTRA.out.balance_rubles";
    public static final String EXTRA_URL_BILLING = "AuthService.vendor.er.get_balance.EXTRA.in.url_billing";
    public static final String EXTRA_LOGIN = "AuthService.vendor.er.get_balance.EXTRA.in.login";
    public static final String EXTRA_ACCESS_TOKEN_BILLING = "AuthService.vendor.er.get_balance.EXTRA.in.access_token_billing";

    public BalanceApiCall(Intent intent)
    {
        super(intent);
    }

    @Override
    public Task getTask()
    {
        Task result = new BalanceTask(this);

        // getStringExtra also returns null for an extra that was put with a null value, as
        // createBalanceIntent does for a null token, so that case still gets the account fallback.
        String accessTokenBilling = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN_BILLING);
        if (accessTokenBilling == null && mAccessTokenBilling != null) {
            getIntent().putExtra(EXTRA_ACCESS_TOKEN_BILLING, mAccessTokenBilling);
        }

        return result;
    }
}
