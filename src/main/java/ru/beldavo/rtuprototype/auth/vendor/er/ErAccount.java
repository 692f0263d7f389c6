/*
 * Keeps one vendor login in Android's AccountManager and mirrors it as in-memory attributes:
 * login, RTU login and billing URL as plain attributes, and the password, the main and billing
 * token pairs and the RTU password as secured ones. create registers or updates the system
 * account, load picks a stored account and rebuilds the attributes from its password and user
 * data, and save writes the in-memory attributes back as user data. The ATTR_NAME constants of the
 * nested classes double as the user-data keys, so all three paths depend on the same names.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.LinkedList;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.common.Attribute;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.model.RtuProfile;

public class ErAccount extends VendorAccount
{
    /**
     * Returns false and resets the account when the login or password attribute is absent or the
     * login string is empty. Otherwise it stores the account and returns true.
     */
    @Override
    public boolean create(Context context, Attribute<?>... attrs)
    {
        boolean result = true;

        // Проверяем входные данные
        LoginAttribute loginAttr = (LoginAttribute)findAttribute(attrs, LoginAttribute.ATTR_NAME);
        PasswordAttribute passAttr = (PasswordAttribute)findAttribute(attrs, PasswordAttribute.ATTR_NAME);

        if (loginAttr == null || passAttr == null || loginAttr.getStringValue().isEmpty())
        {
            reset();
            result = false;
        }
        else
        {
            AccountManager am = AccountManager.get(context);
            Bundle bundle = new Bundle();
            // Login and password are kept out of the user-data bundle, because the login becomes
            // the account name and the password goes through the account password.
            for (Attribute<?> attr : attrs)
            {
                if (attr != null && !LoginAttribute.ATTR_NAME.equals(attr.getName())
                                 && !PasswordAttribute.ATTR_NAME.equals(attr.getName()))
                {
                    attr.putIntoBundle(bundle);
                }
            }

            // An account whose login matches is updated in place, with its password and each
            // bundle key overwritten, so a second create with the same login adds no duplicate. A
            // new login adds an account of the app's account type.
            Account existingAccount = findAccountByLogin(context, loginAttr);
            if (existingAccount != null)
            {
                am.setPassword(existingAccount, passAttr.getStringValue());
                for (String key : bundle.keySet())
                {
                    am.setUserData(existingAccount, key, bundle.getString(key));
                }
            }
            else
            {
                existingAccount = new Account(loginAttr.getStringValue(),
                                              context.getString(R.string.account_type));
                am.addAccountExplicitly(existingAccount, passAttr.getStringValue(), bundle);
            }
            // The account is marked syncable for the contacts provider in both branches.
            ContentResolver.setIsSyncable(existingAccount,
                                          ContactsContract.AUTHORITY, 1);

            // The in-memory lists are rebuilt only from the attributes passed in. Any attribute
            // missing from attrs is dropped from memory, because the lookup finds nothing for it.
            clearAllAttributes();
            addAttribute(loginAttr);
            addAttribute(findAttribute(attrs, RtuLoginAttribute.ATTR_NAME));
            addAttribute(findAttribute(attrs, BillingUrlAttribute.ATTR_NAME));
            addSecuredAttribute(passAttr);
            addSecuredAttribute(findAttribute(attrs, MainAccessTokenAttribute.ATTR_NAME));
            addSecuredAttribute(findAttribute(attrs, MainRefreshTokenAttribute.ATTR_NAME));
            addSecuredAttribute(findAttribute(attrs, BillingAccessTokenAttribute.ATTR_NAME));
            addSecuredAttribute(findAttribute(attrs, BillingRefreshTokenAttribute.ATTR_NAME));
            addSecuredAttribute(findAttribute(attrs, RtuPasswordAttribute.ATTR_NAME));
            setLoaded(true);
        }

        return result;
    }

    /**
     * Returns false and resets when no account of this type exists; otherwise it returns true.
     * When a login is already set in memory, it selects the account whose name equals that login
     * ignoring case, so login "User" matches account "user". It falls back to the first account
     * when none matches or no login is set.
     */
    @Override
    public boolean load(Context context)
    {
        boolean result = false;

        // Извлекаем информацию о входе в аккаунт
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

        if (accounts.length == 0)
        {
            reset();
        }
        else
        {
            RtuLog.i("Load account, total: " + accounts.length);
            result = true;

            Account account = null;
            if (getLogin() != null) {
                for (Account a : accounts) {
                    if (getLogin().equalsIgnoreCase(a.name)) {
                        account = a;
                        break;
                    }
                }
            }
            if (account == null) {
                account = accounts[0];
            }
            RtuLog.i("Load account with name: " + account.toString());

            // The user-data keys read here are the same names create() and save() write. Renaming
            // an ATTR_NAME makes existing stored values unreadable.
            clearAllAttributes();
            addAttribute(new LoginAttribute(account.name));
            addAttribute(new RtuLoginAttribute(am.getUserData(account, RtuLoginAttribute.ATTR_NAME)));
            addAttribute(new BillingUrlAttribute(am.getUserData(account, BillingUrlAttribute.ATTR_NAME)));
            // The password is read from the account password, not from user data, which matches
            // how create stores it.
            addSecuredAttribute(new PasswordAttribute(am.getPassword(account)));
            addSecuredAttribute(new MainAccessTokenAttribute(am.getUserData(account, MainAccessTokenAttribute.ATTR_NAME)));
            addSecuredAttribute(new MainRefreshTokenAttribute(am.getUserData(account, MainRefreshTokenAttribute.ATTR_NAME)));
            addSecuredAttribute(new BillingAccessTokenAttribute(am.getUserData(account, BillingAccessTokenAttribute.ATTR_NAME)));
            addSecuredAttribute(new BillingRefreshTokenAttribute(am.getUserData(account, BillingRefreshTokenAttribute.ATTR_NAME)));
            addSecuredAttribute(new RtuPasswordAttribute(am.getUserData(account, RtuPasswordAttribute.ATTR_NAME)));
            setLoaded(true);
        }

        return result;
    }

    /**
     * With no stored account, save hands only the login and password attributes to create, so the
     * new account starts with empty user data and the other in-memory attributes are not kept.
     * With accounts present, it needs a secured password attribute and returns false without one;
     * the password itself is not written here.
     */
    @Override
    public boolean save(Context context)
    {
        boolean result = false;

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));

        if (accounts.length == 0)
        {
            result = create(context, findAttribute(LoginAttribute.ATTR_NAME), findSecuredAttribute(PasswordAttribute.ATTR_NAME));
        }
        else
        {
            PasswordAttribute passAttr = (PasswordAttribute)findSecuredAttribute(PasswordAttribute.ATTR_NAME);
            if (passAttr != null)
            {
                // Writes to the first account returned by the manager, without the login matching
                // that load does.
                Account account = accounts[0];

                // Plain and secured attributes go through one list, and every non-null one except
                // login and password is stored as a string under its attribute name.
                LinkedList<Attribute<?>> attributes = new LinkedList<Attribute<?>>();
                attributes.addAll(getAttributes());
                attributes.addAll(getSecuredAttributes());
                for (Attribute<?> attr : attributes)
                {
                    if (attr != null && !LoginAttribute.ATTR_NAME.equals(attr.getName())
                                     && !PasswordAttribute.ATTR_NAME.equals(attr.getName()))
                    {
                        am.setUserData(account, attr.getName(), attr.getStringValue());
                    }
                }
                attributes.clear();
                result = true;
            }
        }
        return result;
    }

    /**
     * Requires a non-null login and at least one stored account of this type, and updates the
     * first such account. The listener learns whether the RTU login differs, compared
     * case-sensitively, from the value held before the call. The new values are set both in memory
     * and in the account user data.
     */
    @Override
    public void updateRtuCredentials(Context context, String login, String password,
                                     RtuProfile.RecreateOperationListener listener)
    {
        boolean rtuLoginChanged = !login.equals(getRtuLogin());

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(context.getString(R.string.account_type));
        Account account = accounts[0];

        setRtuLogin(login);
        setRtuPassword(password);
        am.setUserData(account, RtuLoginAttribute.ATTR_NAME, login);
        am.setUserData(account, RtuPasswordAttribute.ATTR_NAME, password);

        if (listener != null) {
            listener.onOperationCompleted(rtuLoginChanged);
        }
    }

    /**
     * The token getters read from the secured list, so they reflect whatever create, load or the
     * setters last put there.
     */
    public String getMainAccessToken()
    {
        return getSecuredAttributeStringValue(MainAccessTokenAttribute.ATTR_NAME);
    }

    public String getMainRefreshToken()
    {
        return getSecuredAttributeStringValue(MainRefreshTokenAttribute.ATTR_NAME);
    }

    public String getBillingAccessToken()
    {
        return getSecuredAttributeStringValue(BillingAccessTokenAttribute.ATTR_NAME);
    }

    public String getBillingRefreshToken()
    {
        return getSecuredAttributeStringValue(BillingRefreshTokenAttribute.ATTR_NAME);
    }

    /**
     * The billing URL is kept in the plain list, not the secured one.
     */
    public String getBillingUrl()
    {
        return getAttributeStringValue(BillingUrlAttribute.ATTR_NAME);
    }

    @Override
    public String getRtuLogin()
    {
        return getAttributeStringValue(RtuLoginAttribute.ATTR_NAME);
    }

    @Override
    public String getRtuPassword()
    {
        return getSecuredAttributeStringValue(RtuPasswordAttribute.ATTR_NAME);
    }

    /**
     * The setters change only the in-memory attributes; nothing reaches AccountManager until save
     * or create is called.
     */
    public void setLogin(String login)
    {
        replaceAttribute(new LoginAttribute(login));
    }

    public void setPassword(String password)
    {
        replaceSecuredAttribute(new PasswordAttribute(password));
    }

    public void setMainAccessToken(String token)
    {
        replaceSecuredAttribute(new MainAccessTokenAttribute(token));
    }

    public void setMainRefreshToken(String token)
    {
        replaceSecuredAttribute(new MainRefreshTokenAttribute(token));
    }

    public void setBillingAccessToken(String token)
    {
        replaceSecuredAttribute(new BillingAccessTokenAttribute(token));
    }

    public void setBillingRefreshToken(String token)
    {
        replaceSecuredAttribute(new BillingRefreshTokenAttribute(token));
    }

    @Override
    public void setRtuLogin(String login)
    {
        replaceAttribute(new RtuLoginAttribute(login));
    }

    @Override
    public void setRtuPassword(String password)
    {
        replaceSecuredAttribute(new RtuPasswordAttribute(password));
    }

    /**
     * Base class for token attributes.
     */
    private static abstract class TokenAttribute extends Attribute<String>
    {
        public TokenAttribute(String name, String value)
        {
            super(name, value);
        }
    }

    /**
     * Attribute with main access token.
     */
    public static final class MainAccessTokenAttribute extends TokenAttribute
    {
        /**
         * Used as the AccountManager user-data key by create, save and load, and as the lookup
         * name in the secured list.
         */
        public static final String ATTR_NAME = "access_token_main";

        public MainAccessTokenAttribute(String value)
        {
            super(ATTR_NAME, value);
        }
    }

    /**
     * Attribute with main refresh token.
     */
    public static final class MainRefreshTokenAttribute extends TokenAttribute
    {
        public static final String ATTR_NAME = "refresh_token_main";

        public MainRefreshTokenAttribute(String value)
        {
            super(ATTR_NAME, value);
        }
    }

    /**
     * Attribute with billing access token.
     */
    public static final class BillingAccessTokenAttribute extends TokenAttribute
    {
        public static final String ATTR_NAME = "access_token_billing";

        public BillingAccessTokenAttribute(String value)
        {
            super(ATTR_NAME, value);
        }
    }

    /**
     * Attribute with billing refresh token.
     */
    public static final class BillingRefreshTokenAttribute extends TokenAttribute
    {
        public static final String ATTR_NAME = "refresh_token_billing";

        public BillingRefreshTokenAttribute(String value)
        {
            super(ATTR_NAME, value);
        }
    }

    /**
     * Attribute with billing url.
     */
    public static final class BillingUrlAttribute extends TokenAttribute
    {
        public static final String ATTR_NAME = "billing_url";

        public BillingUrlAttribute(String value)
        {
            super(ATTR_NAME, value);
        }
    }
}
