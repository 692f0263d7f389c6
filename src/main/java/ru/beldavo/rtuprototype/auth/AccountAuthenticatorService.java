/*
 * Gives the system's account manager an authenticator, created once in onCreate and handed out
 * from onBind. Adding an account returns an intent for OneAccountCreateActivity instead of
 * creating the account here. Feature queries always answer false, and confirmCredentials and
 * getAuthTokenLabel return null. editProperties, getAuthToken and updateCredentials throw.
 */
package ru.beldavo.rtuprototype.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the app's account type (R.string.account_type), which
 * AccountManager needs for addAccountExplicitly and the contacts sync. Adding an account opens the
 * login screen; the other operations are not supported.
 */
public class AccountAuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once, so every bind returns the same binder.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            final Bundle result = new Bundle();
            // A KEY_INTENT result makes AccountManager start that activity for the caller. The
            // requested account type, token type and features are not used.
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, OneAccountCreateActivity.class));
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Unsupported operations throw instead of returning a result bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            final Bundle result = new Bundle();
            // Reports every requested feature as absent, so lookups of this account type filtered
            // by features find no account.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
