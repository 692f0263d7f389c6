/*
 * Runs an RTU-parameters request as a Task. processTask reads the login, billing URL and billing
 * access token from the call's incoming Intent and attaches a fresh response Intent as the result.
 * When a billing URL is present, obtainRtuParams sends the HTTP request and fills that Intent with
 * either credentials or error extras. A non-200 status or an exception during the request becomes
 * a generic error with an HTTP code and does not reach the caller.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api.task;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.Task;
import ru.beldavo.rtuprototype.auth.vendor.er.ErApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.RequestBuilder;
import ru.beldavo.rtuprototype.auth.vendor.er.RtuParamsApiCall;
import ru.beldavo.rtuprototype.auth.vendor.er.api.RtuParamsResponse;
import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuParamsTask extends Task {

	public RtuParamsTask(RtuParamsApiCall apiCall) {
		super(new WrappedApiCall(apiCall));
	}
	
	@Override
	protected void processTask() throws Exception {
		try {
			Intent out = new Intent(RtuParamsApiCall.ACTION_RESPONSE);
			// The result Intent is attached before any work, so the caller gets a response Intent
			// even when the URL is missing or the request fails.
			getApiCall().setResult(out);
			Intent in = getApiCall().getIntent();
			String login = in.getStringExtra(RtuParamsApiCall.EXTRA_LOGIN);
			String urlBilling = in.getStringExtra(RtuParamsApiCall.EXTRA_URL_BILLING);
			String accessTokenBilling = in.getStringExtra(RtuParamsApiCall.EXTRA_ACCESS_TOKEN_BILLING);
			// With no billing URL no request is sent, and out stays without extras.
			if (urlBilling != null) {
				obtainRtuParams(out, login, accessTokenBilling, urlBilling);
			}
		} catch (Exception e) {
			RtuLog.e(RtuParamsApiCall.ACTION + " failed", e);
			// Rethrown after logging so the base Task still sees the failure.
			throw e;
		}
	}

	private boolean obtainRtuParams(Intent out, String login,
									String accessTokenBilling, String urlBilling) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
		try {
			RequestBuilder builder = new RequestBuilder();
			HttpResponse resp = builder.setLogin(login)
										.setAccessToken(accessTokenBilling)
										.requestRtuParams()
										.setApiUrl(urlBilling)
										.executeHttpRequest();

			// Any status other than 200, for example 401, sets the generic-error flag and records
			// that status; the body is never read.
			if (resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				getApiCall().setGenericError(out, true);
				getApiCall().setHttpErrorCode(out, resp.getStatusLine().getStatusCode());
				return false;
			}

			RtuParamsResponse rtuParamsResp = new RtuParamsResponse();

			// The body is read fully as UTF-8 text in 256-char chunks, then turned back into UTF-8
			// bytes, because the parser takes a stream plus a charset.
			BufferedInputStream bis = new BufferedInputStream(resp.getEntity().getContent());
			InputStreamReader isr = new InputStreamReader(bis, "utf-8");
			StringBuilder bld = new StringBuilder();
			char [] buff = new char[256];
			int readCnt; 
			try {
				while ((readCnt = isr.read(buff, 0, buff.length)) != -1) {
					bld.append(buff, 0, readCnt);
				}
			} finally {
				isr.close();
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(bld.toString().getBytes("utf-8"));
			rtuParamsResp.parse( bais , "utf-8");

			// A parsed error reply stores the server's error code and description and falls
			// through to return false, without the generic-error flag.
			if (!rtuParamsResp.isError()) {
				out.putExtra(RtuParamsApiCall.EXTRA_RTU_PARAMS, rtuParamsResp.getCredentials());
				return true;
			} else {
				out.putExtra(ErApiCall.EXTRA_ERROR, rtuParamsResp.getError());
				out.putExtra(ErApiCall.EXTRA_ERROR_DESCRIPTION, rtuParamsResp.getErrorDescription());
			}
		} catch (Exception e) {
			RtuLog.e("Exception while obtaining a token", e);
			getApiCall().setGenericError(out, true);
			getApiCall().setHttpErrorCode(out, HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return false;
	}

}
