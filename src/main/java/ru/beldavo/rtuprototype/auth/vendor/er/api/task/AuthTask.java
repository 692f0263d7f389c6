package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.AuthApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.api.AuthResponse;
import ru.beldavo.rtuprototype.auth.vendor.er.api.BillingUrlResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Obtains a billing access token. It tries, in order: the billing URL the caller already knows,
 * then the caller's main token to resolve the billing URL, and finally a fresh main token, billing
 * URL and billing token.
 */
public class AuthTask extends Task {

    public AuthTask(AuthApiCall apiCall) {
        super(new Task.WrappedApiCall(apiCall));
    }

    @Override
    protected void processTask() throws Exception {
        try {
            // note: this Intent will both hold passed input data and return processing results
            Intent result = new Intent(AuthApiCall.ACTION_RESPONSE);

            // save this holder intent to the running api call
            getApiCall().setResult(result);

            // get input parameters
            Intent intent = getApiCall().getIntent();
            String login = intent.getStringExtra(AuthApiCall.EXTRA_LOGIN);
            String password = intent.getStringExtra(AuthApiCall.EXTRA_PASSWORD);
            String secret = intent.getStringExtra(AuthApiCall.EXTRA_SECRET);
            String urlMain = intent.getStringExtra(AuthApiCall.EXTRA_URL_MAIN);

            String urlBilling = intent.getStringExtra(AuthApiCall.EXTRA_URL_BILLING);
            String accessTokenMain = intent.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_MAIN);

            // The last argument true stores the reply under the billing token keys; false stores
            // it under the main token keys.
            if (urlBilling != null && obtainToken(result, login, password, secret, urlBilling, true)) {
                // billing token obtained from the known billing endpoint
                // update result with billing endpoint URL
                result.putExtra(AuthApiCall.EXTRA_URL_BILLING, urlBilling);
            } else {
                // otherwise, start multi-step process of obtaining billing token:
                // - using main token, get dynamic endpoint to get billing token from
                // - using that endpoint, get billing token we are actually looking for

                // clear result of earlier error
                getApiCall().clearError(result);

                // try the main token we already have to resolve the billing endpoint
                if (accessTokenMain != null
                        && obtainUrlBilling(result, login, accessTokenMain, urlMain)) {
                    // obtainUrlBilling writes the resolved URL into result, so it is read back
                    // from there.
                    urlBilling = result.getStringExtra(AuthApiCall.EXTRA_URL_BILLING);

                    // obtain billing token from the resolved endpoint
                    if (urlBilling != null && obtainToken(result, login, password, secret, urlBilling, true)) {
                        result.putExtra(AuthApiCall.EXTRA_URL_BILLING, urlBilling);
                        // Returning here skips the fresh-login fallback below.
                        return;
                    }
                }

                // clear the result again to drop errors from the previous step
                getApiCall().clearError(result);

                // obtain main token from server
                if (urlMain != null && obtainToken(result, login, password, secret, urlMain, false)) {
                    // obtainToken with isLocal false just stored the new main token in result
                    // under this key.
                    accessTokenMain = result.getStringExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_MAIN);

                    // obtain dynamic endpoint from server
                    if (accessTokenMain != null
                            && obtainUrlBilling(result, login, accessTokenMain, urlMain)) {
                        urlBilling = result.getStringExtra(AuthApiCall.EXTRA_URL_BILLING);

                        if (urlBilling != null && obtainToken(result, login, password, secret, urlBilling, true)) {
                            // Whether or not this succeeds, processTask returns normally. The
                            // outcome is carried only by the extras and error flags in result.
                            result.putExtra(AuthApiCall.EXTRA_URL_BILLING, urlBilling);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown to the caller.
            RtuLog.e(AuthApiCall.ACTION + " failed", e);
            throw e;
        }
    }

    /**
     * Returns true only on HTTP 200 with a non-error reply. On any other status, an error reply or
     * an exception, it records the failure in result and returns false.
     */
    private boolean obtainToken(Intent result,
                                String login,
                                String password,
                                String secret,
                                String url,
                                boolean isLocal) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        try {
            // issue api call to obtain an auth token
            RequestBuilder builder = new RequestBuilder();
            HttpResponse http = builder
                    .setLogin(login)
                    .setPassword(password)
                    .auth()
                    .setSecret(secret)
                    .setApiUrl(url)
                    .executeHttpRequest();

            // Any status other than 200 is recorded with that code, and the body is not parsed.
            if (http.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response content
            AuthResponse authResp = new AuthResponse();
            authResp.parse(http.getEntity().getContent(), "utf-8");

            if (!authResp.isError()) {
                // save tokens as a result
                if (isLocal) {
                    result.putExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_BILLING, authResp.getAccessToken());
                    result.putExtra(AuthApiCall.EXTRA_REFRESH_TOKEN_BILLING, authResp.getRefreshToken());
                } else {
                    result.putExtra(AuthApiCall.EXTRA_ACCESS_TOKEN_MAIN, authResp.getAccessToken());
                    result.putExtra(AuthApiCall.EXTRA_REFRESH_TOKEN_MAIN, authResp.getRefreshToken());
                }
                return true;
            } else {
                // save error status
                result.putExtra(ErApiCall.EXTRA_ERROR, authResp.getError());
                result.putExtra(ErApiCall.EXTRA_ERROR_DESCRIPTION,
                        authResp.getErrorDescription());
            }
        } catch (Exception e) {
            // Exceptions, including parse failures, are caught and reported as a generic error
            // with code 500, so processTask can still try the next path.
            RtuLog.e("Exception while obtaining a token", e);
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return false;
    }

    /**
     * Asks the main endpoint for the billing API URL using the main token. On success it stores
     * the URL in result and returns true; failures are recorded as in obtainToken.
     */
    private boolean obtainUrlBilling(Intent result,
                                     String login,
                                     String token,
                                     String url) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        try {
            // issue api call to obtain an url of billing api
            RequestBuilder builder = new RequestBuilder();
            HttpResponse http = builder
                    .setLogin(login)
                    .setAccessToken(token)
                    .requestBillingUrl()
                    .setApiUrl(url)
                    .executeHttpRequest();

            if (http.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response content
            BillingUrlResponse billResp = new BillingUrlResponse();
            billResp.parse(http.getEntity().getContent(), "utf-8");

            if (!billResp.isError()) {
                // save url as a result
                result.putExtra(AuthApiCall.EXTRA_URL_BILLING, billResp.getUrl());
                return true;
            } else {
                // save error status
                result.putExtra(ErApiCall.EXTRA_ERROR, billResp.getError());
                result.putExtra(ErApiCall.EXTRA_ERROR_DESCRIPTION,
                        billResp.getErrorDescription());
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a billing url", e);
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return false;
    }
}
