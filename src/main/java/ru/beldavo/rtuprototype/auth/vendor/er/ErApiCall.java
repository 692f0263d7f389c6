/*
 * Shared base for the calls above. It holds the vendor's error extra keys and the login, billing
 * URL and token values copied from an ErAccount, which the subclasses use to fill missing intent
 * extras. Its static helpers read errors from a result intent, choosing between the agnostic
 * common message and the vendor-specific keys.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.AbstractApiCall;
import ru.beldavo.rtuprototype.auth.vendor.ApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;

public abstract class ErApiCall extends AbstractApiCall
{
    public static final String EXTRA_ERROR = "AuthService.vendor.er.<common>.EXTRA.out.error";
    public static final String EXTRA_ERROR_DESCRIPTION = "AuthService.vendor.er.<common>.EXTRA.out.error_description";

    protected String mLogin;
    protected String mBillingUrl;
    protected String mAccessTokenMain;
    protected String mRefreshTokenMain;
    protected String mAccessTokenBilling;
    protected String mRefreshTokenBilling;

    public ErApiCall(Intent intent)
    {
        super(intent);
    }

    @Override
    public void applyVendorAccount(VendorAccount account)
    {
        // Any other account type leaves the fields as they were, so the getTask fallbacks then add
        // nothing.
        if (account instanceof ErAccount)
        {
            ErAccount erAccount = (ErAccount)account;
            mLogin = erAccount.getLogin();
            mBillingUrl = erAccount.getBillingUrl();
            mAccessTokenMain = erAccount.getMainAccessToken();
            mRefreshTokenMain = erAccount.getMainRefreshToken();
            mAccessTokenBilling = erAccount.getBillingAccessToken();
            mRefreshTokenBilling = erAccount.getBillingRefreshToken();
        }
    }

    @Override
    protected void clearError(Intent result)
    {
        super.clearError(result);
        // Only the keys for the current mode are removed, and the other mode's keys stay on the
        // intent.
        if (isAgnosticMode()) {
            result.removeExtra(ApiCallFactory.EXTRA_COMMON_ERROR_MESSAGE);
        } else {
            result.removeExtra(EXTRA_ERROR);
            result.removeExtra(EXTRA_ERROR_DESCRIPTION);
        }
    }

    public static boolean isError(Intent result)
    {
        return AbstractApiCall.isError(result) ||
              (result.hasExtra(EXTRA_ERROR) && result.getStringExtra(EXTRA_ERROR) != null);
    }

    public static String getErrorDescription(Intent result)
    {
        String error = null;
        // Requires a non-null action. An agnostic action without the common message still falls
        // back to the vendor description, and null is returned when neither is present.
        if (result.getAction().startsWith(ApiCallFactory.AGNOSTIC_PREFIX)
                && result.hasExtra(ApiCallFactory.EXTRA_COMMON_ERROR_MESSAGE)) {
            error = result.getStringExtra(ApiCallFactory.EXTRA_COMMON_ERROR_MESSAGE);
        } else if (result.hasExtra(EXTRA_ERROR_DESCRIPTION)) {
            error = result.getStringExtra(EXTRA_ERROR_DESCRIPTION);
        }
        return error;
    }
}
