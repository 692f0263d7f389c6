/*
 * Looks up the cost of calling a given number through the billing endpoint and reports it on an
 * Intent registered as the call's result. An agnostic mode switches the response action and the
 * input and output extra keys between the CdrApiCall names and the shared ApiCallFactory names.
 * processTask gathers login, billing URL, billing token and number, then obtainCdr sends the
 * request, parses a CdrResponse and writes either the cost details or an error into the result
 * intent. obtainCdr records its failures there, while errors escaping processTask are logged and
 * rethrown.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.ApiCallFactory;
import ru.beldavo.rtuprototype.auth.vendor.er.CdrApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.api.CdrResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

public class CdrTask extends Task {

    public CdrTask(CdrApiCall apiCall) {
        super(new Task.WrappedApiCall(apiCall));
    }

    @Override
    protected void processTask() throws Exception {
        try {
            // note: this Intent will both hold passed input data and return processing results
            Intent result = new Intent(isAgnosticMode()
                    ? ApiCallFactory.ACTION_RESPONSE_CDR
                    : CdrApiCall.ACTION_RESPONSE);

            // save this holder intent to the running api call
            getApiCall().setResult(result);

            // get input parameters
            Intent intent = getCdrApiCall().getIntent();
            String login = intent.getStringExtra(CdrApiCall.EXTRA_LOGIN);
            String urlBilling = intent.getStringExtra(CdrApiCall.EXTRA_URL_BILLING);
            String accessTokenBilling = intent.getStringExtra(CdrApiCall.EXTRA_ACCESS_TOKEN_BILLING);
            // The input key follows the agnostic setting: ApiCallFactory.EXTRA_CDR_NUMBER in
            // agnostic mode, CdrApiCall.EXTRA_CDR_NUMBER otherwise.
            String number = intent.getStringExtra(getCdrApiCall().isAgnosticMode()
                    ? ApiCallFactory.EXTRA_CDR_NUMBER
                    : CdrApiCall.EXTRA_CDR_NUMBER);

            // obtain cost
            if (urlBilling != null
                    && obtainCdr(result, login, accessTokenBilling, urlBilling, number)) {
            }
        } catch (Exception e) {
            RtuLog.e(CdrApiCall.ACTION + " failed", e);
            throw e;
        }
    }

    private boolean obtainCdr(Intent result,
                              String login,
                              String accessToken,
                              String url,
                              String number) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        try {
            // issue billing api call
            RequestBuilder builder = new RequestBuilder();
            HttpResponse http = builder
                    .setLogin(login)
                    .setAccessToken(accessToken)
                    .requestCdr(number)
                    .setApiUrl(url)
                    .executeHttpRequest();

            // A non-200 reply is not parsed; the real status code is stored with the generic error
            // flag.
            if (http.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response
            CdrResponse cdrResp = new CdrResponse();
            cdrResp.parse(http.getEntity().getContent(), "utf-8");

            if (cdrResp.isError()) {
                // In agnostic mode an error reply becomes the generic flag plus the server's
                // description under the shared message key, and the server's error code is not
                // stored.
                if (isAgnosticMode()) {
                    getApiCall().setGenericError(result, true);
                    result.putExtra(ApiCallFactory.EXTRA_COMMON_ERROR_MESSAGE, cdrResp.getErrorDescription());
                } else {
                    // save error status
                    result.putExtra(ErApiCall.EXTRA_ERROR, cdrResp.getError());
                    result.putExtra(ErApiCall.EXTRA_ERROR_DESCRIPTION,
                            cdrResp.getErrorDescription());
                }
            } else {
                // A reply without an error must still carry price and called number, though area
                // name may be null. Missing either is reported as a generic error with code 200,
                // so the caller sees a successful HTTP status paired with the error flag.
                if (cdrResp.getPrice() == null || cdrResp.getCalledNumber() == null) {
                    // successful response lacks required fields
                    getApiCall().setGenericError(result, true);
                    getApiCall().setHttpErrorCode(result, HttpURLConnection.HTTP_OK);
                } else {
                    // save cost data
                    if (isAgnosticMode()) {
                        // Agnostic output echoes the requested number beside the number the server
                        // processed and fixes the currency to RUB.
                        result.putExtra(ApiCallFactory.EXTRA_CDR_NUMBER, number);
                        result.putExtra(ApiCallFactory.EXTRA_CDR_PROCESSED_NUMBER, cdrResp.getCalledNumber());
                        result.putExtra(ApiCallFactory.EXTRA_CDR_RATE, cdrResp.getPrice());
                        result.putExtra(ApiCallFactory.EXTRA_CDR_DESTINATION, cdrResp.getAreaName());
                        result.putExtra(ApiCallFactory.EXTRA_CDR_CURRENCY, "RUB");
                    } else {
                        // Vendor mode returns only the three parsed values under CdrApiCall keys.
                        result.putExtra(CdrApiCall.EXTRA_CDR_CALLED_NUMBER, cdrResp.getCalledNumber());
                        result.putExtra(CdrApiCall.EXTRA_CDR_PRICE, cdrResp.getPrice());
                        result.putExtra(CdrApiCall.EXTRA_CDR_AREA_NAME, cdrResp.getAreaName());
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a balance", e);
            // Any exception is recorded as HTTP 500 with the generic flag, and the method returns
            // false.
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return false;
    }

    private CdrApiCall getCdrApiCall() {
        // Casts the wrapped call back, relying on it being the CdrApiCall passed to the
        // constructor.
        return (CdrApiCall) mApiCall.getApiCall();
    }
}
