/*
 * Holds an API call's request intent and its result intent, and reads and writes the error flag
 * and HTTP error code extras on results. The constructor decides the key set once: a request
 * action starting with ApiCallFactory.AGNOSTIC_PREFIX selects the factory's common keys, and any
 * other action selects this class's own keys. Each error helper then uses that choice. Subclasses
 * must call setResult before isError is used.
 */
package ru.beldavo.rtuprototype.auth;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.vendor.ApiCallFactory;

/**
 * Abstract implementation of {@link ApiCall} interface
 */
public abstract class AbstractApiCall implements ApiCall {

    public static final String EXTRA_IS_ERROR = "AuthService.common.auth.EXTRA.out.is_error";
    public static final String EXTRA_ERROR_HTTP_CODE = "AuthService.common.auth.EXTRA.out.error_http_code";

    private final Intent mIntent;
    private Intent mResult = null;
    private boolean mAgnosticMode;

    public AbstractApiCall(Intent intent) {
        mIntent = intent;

        // The request must have an action, because getAction() is dereferenced here. For any other
        // prefix, mAgnosticMode keeps its default of false.
        if (intent.getAction().startsWith(ApiCallFactory.AGNOSTIC_PREFIX)) {
            mAgnosticMode = true;
        }
    }

    @Override
    public Task getTask() {
        return null;
    }

    @Override
    public Intent getResult() {
        return mResult;
    }

    @Override
    public boolean isError() {
        // This reads mResult directly, so it needs a result from setResult first. A result without
        // the flag extra counts as no error.
        return mAgnosticMode
                ? mResult.getBooleanExtra(ApiCallFactory.EXTRA_COMMON_IS_ERROR, false)
                : mResult.getBooleanExtra(EXTRA_IS_ERROR, false)
                ;
    }

    public Intent getIntent() {
        return mIntent;
    }

    protected void setResult(Intent result) {
        mResult = result;
    }

    /**
     * Removes both the flag and the code, but only under the keys of the current mode.
     */
    protected void clearError(Intent result) {
        if (mAgnosticMode) {
            result.removeExtra(ApiCallFactory.EXTRA_COMMON_IS_ERROR);
            result.removeExtra(ApiCallFactory.EXTRA_COMMON_ERROR_HTTP_CODE);
        } else {
            result.removeExtra(EXTRA_IS_ERROR);
            result.removeExtra(EXTRA_ERROR_HTTP_CODE);
        }
    }

    public final void setGenericError(Intent result, boolean isError) {
        if (mAgnosticMode) {
            result.putExtra(ApiCallFactory.EXTRA_COMMON_IS_ERROR, isError);
        } else {
            result.putExtra(EXTRA_IS_ERROR, isError);
        }
    }

    public final void setHttpErrorCode(Intent result, int httpErrorCode) {
        if (mAgnosticMode) {
            result.putExtra(ApiCallFactory.EXTRA_COMMON_ERROR_HTTP_CODE, httpErrorCode);
        } else {
            result.putExtra(EXTRA_ERROR_HTTP_CODE, httpErrorCode);
        }
    }

    @Override
    public final boolean isAgnosticMode() {
        return mAgnosticMode;
    }

    /**
     * Takes the mode from the result's own action rather than from a request. A result meant for
     * the common keys must therefore carry an action with the agnostic prefix.
     */
    public static boolean isError(Intent result) {
        return result.getAction().startsWith(ApiCallFactory.AGNOSTIC_PREFIX)
                ? result.getBooleanExtra(ApiCallFactory.EXTRA_COMMON_IS_ERROR, false)
                : result.getBooleanExtra(EXTRA_IS_ERROR, false)
                ;
    }

}
