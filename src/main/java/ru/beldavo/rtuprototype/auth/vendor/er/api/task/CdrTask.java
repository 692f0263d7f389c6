package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.CdrApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.api.CdrResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Fetches the cost of a call to a given number. In agnostic mode it uses the Api.agnostic action
 * and result keys instead of the vendor-specific ones.
 */
public class CdrTask extends Task {

    public CdrTask(CdrApiCall apiCall) {
        super(new Task.WrappedApiCall(apiCall));
    }

    @Override
    protected void processTask() throws Exception {
        try {
            // note: this Intent will both hold passed input data and return processing results
            Intent result = new Intent(isAgnosticMode()
                    ? "Api.agnostic.cdr.ACTION.RESPONSE"
                    : "AuthService.vendor.er.get_call_cost.ACTION.RESPONSE");

            // save this holder intent to the running api call
            getApiCall().setResult(result);

            // get input parameters
            Intent intent = getCdrApiCall().getIntent();
            String login = intent.getStringExtra("AuthService.vendor.er.get_call_cost.EXTRA.in.login");
            String urlBilling = intent.getStringExtra("AuthService.vendor.er.get_call_cost.EXTRA.in.url_billing");
            String accessTokenBilling = intent.getStringExtra("AuthService.vendor.er.get_call_cost.EXTRA.in.access_token_billing");
            // Only the number key depends on the mode. Login, URL and token are always read from
            // the vendor keys.
            String number = intent.getStringExtra(getCdrApiCall().isAgnosticMode()
                    ? "Api.agnostic.cdr.EXTRA.inout.number"
                    : "AuthService.vendor.er.get_call_cost.EXTRA.in.number");

            // obtain cost
            if (urlBilling != null
                    && obtainCdr(result, login, accessTokenBilling, urlBilling, number)) {
            }
        } catch (Exception e) {
            RtuLog.e("AuthService.vendor.er.get_call_cost.ACTION" + " failed", e);
            throw e;
        }
    }

    /**
     * Returns true only when the reply is HTTP 200, is not an error, and carries both a price and
     * a called number.
     */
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

            if (http.getStatusLine().getStatusCode() != 200) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response
            CdrResponse cdrResp = new CdrResponse();
            cdrResp.parse(http.getEntity().getContent(), "utf-8");

            if (cdrResp.isError()) {
                // Agnostic mode sets the generic error flag and reports only the description,
                // under the generic message key. Vendor mode keeps the code and the description
                // separately.
                if (isAgnosticMode()) {
                    getApiCall().setGenericError(result, true);
                    result.putExtra("Api.agnostic.common.EXTRA.out.error_message", cdrResp.getErrorDescription());
                } else {
                    // save error status
                    result.putExtra("AuthService.vendor.er.<common>.EXTRA.out.error", cdrResp.getError());
                    result.putExtra("AuthService.vendor.er.<common>.EXTRA.out.error_description",
                            cdrResp.getErrorDescription());
                }
            } else {
                // Area name is optional, while price and called number are required. A success
                // reply without them is reported with HTTP code 200, which sets it apart from
                // transport failures and exceptions.
                if (cdrResp.getPrice() == null || cdrResp.getCalledNumber() == null) {
                    // successful response lacks required fields
                    getApiCall().setGenericError(result, true);
                    getApiCall().setHttpErrorCode(result, 200);
                } else {
                    // save cost data
                    if (isAgnosticMode()) {
                        // The requested number is returned alongside the number the server reports
                        // as processed.
                        result.putExtra("Api.agnostic.cdr.EXTRA.inout.number", number);
                        result.putExtra("Api.agnostic.cdr.EXTRA.out.processed_number", cdrResp.getCalledNumber());
                        result.putExtra("Api.agnostic.cdr.EXTRA.out.rate", cdrResp.getPrice());
                        result.putExtra("Api.agnostic.cdr.EXTRA.out.destination", cdrResp.getAreaName());
                        // The currency is fixed, because CdrResponse reads no currency field.
                        result.putExtra("Api.agnostic.cdr.EXTRA.out.currency", "RUB");
                    } else {
                        result.putExtra("AuthService.vendor.er.get_call_cost.EXTRA.out.called_number", cdrResp.getCalledNumber());
                        result.putExtra("AuthService.vendor.er.get_call_cost.EXTRA.out.price", cdrResp.getPrice());
                        result.putExtra("AuthService.vendor.er.get_call_cost.EXTRA.out.area_name", cdrResp.getAreaName());
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a balance", e);
            // Any exception, including a parse failure, is reported as a generic error with code
            // 500.
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, 500);
        }
        return false;
    }

    private CdrApiCall getCdrApiCall() {
        return (CdrApiCall) mApiCall.getApiCall();
    }
}
