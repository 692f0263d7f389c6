/*
 * Creates the vendor's API call objects from intents and builds the request intents for them. A
 * fixed table maps action strings to call classes. createApiCall instantiates the class for a
 * known action through its Intent constructor, hands other actions to the inherited
 * chained-factory handling, and then applies the configured account to whatever call it gets. The
 * static helpers build request intents with the extras each call reads.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.content.Intent;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import ru.beldavo.rtuprototype.auth.AbstractApiCall;
import ru.beldavo.rtuprototype.auth.vendor.ApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.ChainedApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Attribute;
import ru.beldavo.rtuprototype.common.RtuLog;

public class ErApiCallFactory extends ChainedApiCallFactory
{
    /**
     * Filled once in the constructor. Each key is an action string, and each value is a class that
     * must have a public constructor taking one Intent.
     */
    private final HashMap<String, Class<? extends AbstractApiCall>> mRegisteredCalls =
            new HashMap<String, Class<? extends AbstractApiCall>>();

    public ErApiCallFactory(VendorConfig config)
    {
        this(config, null);
    }

    public ErApiCallFactory(VendorConfig config, ApiCallFactory next)
    {
        super(config, next);

        mRegisteredCalls.put(AuthApiCall.ACTION, AuthApiCall.class);
        mRegisteredCalls.put(RtuParamsApiCall.ACTION, RtuParamsApiCall.class);
        mRegisteredCalls.put(BalanceApiCall.ACTION, BalanceApiCall.class);
        mRegisteredCalls.put(CdrApiCall.ACTION, CdrApiCall.class);

        // The agnostic call-cost action maps to the same class, so both actions produce a
        // CdrApiCall.
        mRegisteredCalls.put(ApiCallFactory.ACTION_CDR, CdrApiCall.class);
    }

    @Override
    public AbstractApiCall createApiCall(Intent intent)
    {
        AbstractApiCall result = null;

        // A null intent or an unregistered action goes to the inherited handling. When a
        // registered action's construction fails, the failure is logged and the method yields null
        // without trying the next factory.
        if (intent != null && mRegisteredCalls.containsKey(intent.getAction()))
        {
            Class<? extends AbstractApiCall> callClass = mRegisteredCalls.get(intent.getAction());
            if (callClass != null)
            {
                try
                {
                    Constructor<? extends AbstractApiCall> c = callClass.getConstructor(Intent.class);
                    result = c.newInstance(intent);
                }
                catch (Exception e)
                {
                    RtuLog.e("Can't find appropriate constructor for " + intent.getAction(), e);
                }
            }
        }
        else
        {
            result = super.createApiCall(intent);
        }

        // The account is applied to calls from both branches, so a call from the chained handling
        // also receives this factory's account.
        if (result != null)
        {
            result.applyVendorAccount(mConfig.getAccount());
        }

        return result;
    }

    @Override
    public Intent createApiCallIntent(String action, Attribute<?> ... attributes)
    {
        Intent result = new Intent(action);

        // Integer, Float, Double, Boolean and Parcelable values keep their type. Anything else,
        // including a Long or a null value, is stored as the attribute's string value, so the
        // receiving side must read it with getStringExtra.
        for (Attribute<?> a : attributes)
        {
            Object value = a.getValue();

            if (value instanceof Integer) {
                result.putExtra(a.getName(), (Integer)value);
            } else if (value instanceof Float) {
                result.putExtra(a.getName(), (Float)value);
            } else if (value instanceof Double) {
                result.putExtra(a.getName(), (Double)value);
            } else if (value instanceof Boolean) {
                result.putExtra(a.getName(), (Boolean)value);
            } else if (value instanceof Parcelable) {
                result.putExtra(a.getName(), (Parcelable)value);
            } else {
                result.putExtra(a.getName(), a.getStringValue());
            }
        }

        return result;
    }

    /**
     * Passes a null billing URL. putExtra still records the key, but getStringExtra then returns
     * null.
     */
    public static Intent createAuthIntent(String mainUrl, String secret, String login, String password)
    {
        return createAuthIntent(mainUrl, null, secret, login, password);
    }

    public static Intent createAuthIntent(String mainUrl, String billingUrl,
                                          String secret, String login, String password)
    {
        Intent intent = new Intent(AuthApiCall.ACTION);
        intent.putExtra(AuthApiCall.EXTRA_URL_MAIN, mainUrl);
        intent.putExtra(AuthApiCall.EXTRA_URL_BILLING, billingUrl);
        intent.putExtra(AuthApiCall.EXTRA_LOGIN, login);
        intent.putExtra(AuthApiCall.EXTRA_PASSWORD, password);
        intent.putExtra(AuthApiCall.EXTRA_SECRET, secret);

        return intent;
    }

    public static Intent createRtuParamsIntent(String billingUrl, String login, String accessToken)
    {
        Intent result = new Intent(RtuParamsApiCall.ACTION);
        result.putExtra(RtuParamsApiCall.EXTRA_URL_BILLING, billingUrl);
        result.putExtra(RtuParamsApiCall.EXTRA_LOGIN, login);
        result.putExtra(RtuParamsApiCall.EXTRA_ACCESS_TOKEN_BILLING, accessToken);
        return result;
    }

    /**
     * A null argument still leaves its extra readable as null, which is the case the getTask
     * methods of BalanceApiCall and CdrApiCall fill from the account, as far as each of them
     * backfills that key.
     */
    public static Intent createBalanceIntent(String billingUrl, String login, String accessToken)
    {
        Intent result = new Intent(BalanceApiCall.ACTION);
        result.putExtra(BalanceApiCall.EXTRA_URL_BILLING, billingUrl);
        result.putExtra(BalanceApiCall.EXTRA_LOGIN, login);
        result.putExtra(BalanceApiCall.EXTRA_ACCESS_TOKEN_BILLING, accessToken);
        return result;
    }

    /**
     * The number is the only input here with no account fallback in CdrApiCall, so it has to be
     * supplied by the caller.
     */
    public static Intent createCdrIntent(String billingUrl, String login, String accessToken, String number)
    {
        Intent result = new Intent(CdrApiCall.ACTION);
        result.putExtra(CdrApiCall.EXTRA_URL_BILLING, billingUrl);
        result.putExtra(CdrApiCall.EXTRA_LOGIN, login);
        result.putExtra(CdrApiCall.EXTRA_ACCESS_TOKEN_BILLING, accessToken);
        result.putExtra(CdrApiCall.EXTRA_CDR_NUMBER, number);
        return result;
    }
}
