package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.BalanceApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.api.BalanceResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Fetches the account balance from the billing endpoint using a billing access token.
 */
public class BalanceTask extends Task {

    public BalanceTask(BalanceApiCall apiCall) {
        super(new Task.WrappedApiCall(apiCall));
    }

    @Override
    protected void processTask() throws Exception {
        try {
            // note: this Intent will both hold passed input data and return processing results
            Intent result = new Intent("AuthService.vendor.er.get_balance.ACTION.RESPONSE");

            // save this holder intent to the running api call
            getApiCall().setResult(result);

            // get input parameters
            Intent intent = getApiCall().getIntent();
            String login = intent.getStringExtra("AuthService.vendor.er.get_balance.EXTRA.in.login");
            String urlBilling = intent.getStringExtra("AuthService.vendor.er.get_balance.EXTRA.in.url_billing");
            String accessTokenBilling = intent.getStringExtra("AuthService.vendor.er.get_balance.EXTRA.in.access_token_billing");

            // Without a billing URL no request is made and nothing is written to result.
            if (urlBilling != null) {
                // The return value is ignored. Success or failure is carried only by the extras in
                // result.
                obtainBalance(result, login, accessTokenBilling, urlBilling);
            }
        } catch (Exception e) {
            // The exception is logged and then rethrown to the caller.
            RtuLog.e("AuthService.vendor.er.get_balance.ACTION" + " failed", e);
            throw e;
        }
    }

    /**
     * Returns true only on HTTP 200 with a non-error reply. Other statuses are recorded with their
     * code, and exceptions are recorded as code 500.
     */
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

            if (http.getStatusLine().getStatusCode() != 200) {
                // seems we got an error response
                getApiCall().setGenericError(result, true);
                getApiCall().setHttpErrorCode(result, http.getStatusLine().getStatusCode());
                return false;
            }

            // parse response
            BalanceResponse balanceResp = new BalanceResponse();
            balanceResp.parse(http.getEntity().getContent(), "utf-8");

            if (!balanceResp.isError()) {
                // save balance in different representations
                result.putExtra("AuthService.vendor.er.get_balance.EXTRA.out.balance_in_kopecks", balanceResp.getBalance());
                result.putExtra("AuthService.vendor.er.get_balance.EXTRA.out.balance_rubles", balanceResp.getRubles());
                result.putExtra("AuthService.vendor.er.get_balance.EXTRA.out.balance_kopecks", balanceResp.getKopecks());
                return true;
            } else {
                // save error status
                result.putExtra("AuthService.vendor.er.<common>.EXTRA.out.error", balanceResp.getError());
                result.putExtra("AuthService.vendor.er.<common>.EXTRA.out.error_description",
                        balanceResp.getErrorDescription());
            }
        } catch (Exception e) {
            // Exceptions, including parse failures, are caught here and become a generic error
            // with code 500.
            RtuLog.e("Exception while obtaining a balance", e);
            getApiCall().setGenericError(result, true);
            getApiCall().setHttpErrorCode(result, 500);
        }
        return false;
    }
}
