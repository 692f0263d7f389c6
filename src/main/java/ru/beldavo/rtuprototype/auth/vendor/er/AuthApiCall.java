/*
 * Describes the authentication request: its action strings, the intent extra keys for login,
 * password, secret, URLs and both token pairs, and a getTask that builds an AuthTask for this
 * call. Before returning the task, getTask fills in the billing access token from the account
 * values that applyVendorAccount copied, but only when the intent lacks one.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.api.task.AuthTask;

public class AuthApiCall extends ErApiCall
{
    public static final String ACTION = "AuthService.vendor.er.auth.ACTION";
    /**
     * The reply action is the request action with ".RESPONSE" appended, so changing ACTION changes
     * both.
     */
    public static final String ACTION_RESPONSE = ACTION + ".RESPONSE";
    public static final String EXTRA_LOGIN = "AuthService.vendor.er.auth.EXTRA.in.login";
    public static final String EXTRA_PASSWORD = "AuthService.vendor.er.auth.EXTRA.in.password";
    public static final String EXTRA_SECRET = "AuthService.vendor.er.auth.EXTRA.in.secret";
    public static final String EXTRA_URL_MAIN = "AuthService.vendor.er.auth.EXTRA.in.url_main";
    public static final String EXTRA_URL_BILLING = "AuthService.vendor.er.auth.EXTRA.inout.url_billing";
    public static final String EXTRA_ACCESS_TOKEN_MAIN = "AuthService.vendor.er.auth.EXTRA.inout.access_token_main";
    public static final String EXTRA_REFRESH_TOKEN_MAIN = "AuthService.vendor.er.auth.EXTRA.inout.refresh_token_main";
    public static final String EXTRA_ACCESS_TOKEN_BILLING = "AuthService.vendor.er.auth.EXTRA.out.access_token_billing";
    public static final String EXTRA_REFRESH_TOKEN_BILLING = "AuthService.vendor.er.auth.EXTRA.out.refresh_token_billing";

    public AuthApiCall(Intent intent)
    {
        super(intent);
    }

    @Override
    public Task getTask()
    {
        Task result = new AuthTask(this);

        // A token already in the intent wins, and the account copy is used only when the extra is
        // missing or null. Nothing is written when both are null.
        String accessToken = getIntent().getStringExtra(EXTRA_ACCESS_TOKEN_BILLING);
        if (accessToken == null && mAccessTokenBilling != null) {
            getIntent().putExtra(EXTRA_ACCESS_TOKEN_BILLING, mAccessTokenBilling);
        }

        return result;
    }
}
