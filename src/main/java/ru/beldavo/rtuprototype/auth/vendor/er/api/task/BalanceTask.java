/*
 * Runs the balance request against the billing endpoint and reports the outcome through an Intent
 * that is first registered as the api call's result. processTask reads login, billing URL and
 * billing access token from the call's input intent. Only when a billing URL is given does it call
 * obtainBalance, which sends the request, parses the reply and writes either the balance or error
 * details into that same result intent. Failures inside obtainBalance are recorded on the result
 * rather than thrown, and anything escaping processTask is logged and rethrown.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.BalanceApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.api.BalanceResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

public class BalanceTask extends Task {

    public BalanceTask(BalanceApiCall apiCall) {
        super(new Task.WrappedApiCall(apiCall));
    }

    @Override
    protected void processTask() throws Exception {
        try {
            // note: this Intent will both hold passed input data and return processing results
            Intent result = new Intent(BalanceApiCall.ACTION_RESPONSE);

            // save this holder intent to the running api call
            getApiCall().setResult(result);

            // get input parameters
            Intent intent = getApiCall().getIntent();
            String login = intent.getStringExtra(BalanceApiCall.EXTRA_LOGIN);
            String urlBilling = intent.getStringExtra(BalanceApiCall.EXTRA_URL_BILLING);
            String accessTokenBilling = intent.getStringExtra(BalanceApiCall.EXTRA_ACCESS_TOKEN_BILLING);

            // Without a billing URL no request is made, and the result carries neither a balance
            // nor an error flag. A null token is still passed through unchanged.
            if (urlBilling != null) {
                obtainBalance(result, login, accessTokenBilling, urlBilling);
            }
        } catch (Exception e) {
            RtuLog.e(BalanceApiCall.ACTION + " failed", e);
            throw e;
        }
    }

    private boolean obtainBalance(Intent result,
                                  String login,
                                  String accessToken,
                                  String url) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        try {
            // issue billing api call
            RequestBuilder builder = new RequestBuilder();
            HttpResponse http = builder
                    .setLogin(login)
                    .setAccessToken(accessToken)
                    .requestBalance()
                    .setApiUrl(url)
                    .executeHttpRequest();

            // A non-200 reply is not parsed; it sets the generic error flag and stores the actual
            // status, for example 401.
            if (http.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response
            BalanceResponse balanceResp = new BalanceResponse();
            balanceResp.parse(http.getEntity().getContent(), "utf-8");

            // A reply flagged as an error stores the server's error code and text without setting
            // the generic error flag, and the method returns false.
            if (!balanceResp.isError()) {
                // save balance in different representations
                result.putExtra(BalanceApiCall.EXTRA_BALANCE_IN_KOPECKS, balanceResp.getBalance());
                result.putExtra(BalanceApiCall.EXTRA_BALANCE_RUBLES, balanceResp.getRubles());
                result.putExtra(BalanceApiCall.EXTRA_BALANCE_KOPECKS, balanceResp.getKopecks());
                return true;
            } else {
                // save error status
                result.putExtra(ErApiCall.EXTRA_ERROR, balanceResp.getError());
                result.putExtra(ErApiCall.EXTRA_ERROR_DESCRIPTION,
                        balanceResp.getErrorDescription());
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a balance", e);
            // Any exception from the request or from parsing is recorded as HTTP 500 with the
            // generic error flag, so the caller gets false instead of an exception.
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return false;
    }
}
