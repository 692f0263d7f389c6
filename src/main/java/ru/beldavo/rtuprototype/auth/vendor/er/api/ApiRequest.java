/*
 * Builds and sends the vendor API's HTTP GET calls. Each request names a server method; getUrl
 * joins it to the base URL set with setApiUrl, and getHttpRequest appends the query string.
 * AuthRequest sends the login with an MD5 signature in place of the password. The token requests
 * share GenericRequest, which sends the agreement number and access token, and CdrRequest adds the
 * dialled number. executeHttpRequest builds a client with the timeouts and runs the request.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

/**
 * T is the concrete subclass, so setApiUrl can return it and chained calls keep the subtype, as in
 * new AuthRequest(l, p).setApiUrl(u).setSecret(s).
 */
public abstract class ApiRequest<T> {

	public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 14000;
	public static final int DEFAULT_SOCKET_TIMEOUT_MS = 15000;

	private final String mMethod;
	private String mUrl;

	protected ApiRequest(String method) {
		mMethod = method;
	}

	/**
	 * setApiUrl must be called before getUrl or getHttpRequest, because mUrl starts as null and
	 * concat would fail on it.
	 */
	@SuppressWarnings("unchecked")
	public T setApiUrl(String url) {
		mUrl = url;

		return (T)this;
	}

	public String getUrl() {
		// A base u and method m give u/m, and the query string is appended directly after that.
		return mUrl.concat("/").concat(mMethod);
	}

	public abstract HttpUriRequest getHttpRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException;

	public HttpResponse executeHttpRequest() throws IOException, NoSuchAlgorithmException {
		return executeHttpRequest(DEFAULT_CONNECTION_TIMEOUT_MS, DEFAULT_SOCKET_TIMEOUT_MS);
	}

	public HttpResponse executeHttpRequest(int connectionTimeoutMs, int socketTimeoutMs) throws IOException,
			NoSuchAlgorithmException {

		final HttpParams connectionParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connectionParams, connectionTimeoutMs);
		HttpConnectionParams.setSoTimeout(connectionParams, socketTimeoutMs);

		// A new client is built for each call, so no connections or cookies carry over between
		// requests; the response body is left for the caller to read.
		HttpClient httpClient = new DefaultHttpClient(connectionParams);
		HttpUriRequest httpRequest = getHttpRequest();
		// query parameters carry tokens and secrets, so only the method url is logged
		RtuLog.d("request: " + getUrl());

		return httpClient.execute(httpRequest);
	}

	public static final class AuthRequest extends ApiRequest<AuthRequest> {

		private static final String CLIENT_ID = "RTU_CLIENT";
		private static final String GRANT_TYPE = "password";

		private String mLogin;
		private String mPassword;
		private String mSecret;

		public AuthRequest(String login, String password) {
			this(login, password, "");
		}

		public AuthRequest(String login, String password, String secret) {
			super("open_auth.authorize_password");
			mLogin = login;
			mPassword = password;
			mSecret = secret == null ? "" : secret;
		}

		public AuthRequest setSecret(String secret) {
			mSecret = secret;

			return this;
		}

		@Override
		public final HttpRequestBase getHttpRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException {

			// The calendar is UTC and the pattern gives 14 digits from year to second; kk is the 1
			// to 24 hour field, so the midnight hour prints as 24.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddkkmmss");
			fmt.setCalendar(calendar);
			String timestamp = fmt.format(calendar.getTime());

			// The signature is MD5 over client id, grant type, login, password, timestamp and
			// secret, fed in that order with no separators, so changing the order or the encoding
			// changes every signature. Login and password must not be null. The constructor turns
			// a null secret into an empty one, but setSecret does not.
			MessageDigest digest = MessageDigest.getInstance("MD5");

			digest.update(CLIENT_ID.getBytes("UTF-8"));
			digest.update(GRANT_TYPE.getBytes("UTF-8"));
			digest.update(mLogin.getBytes("UTF-8"));
			digest.update(mPassword.getBytes("UTF-8"));
			digest.update(timestamp.getBytes("UTF-8"));
			digest.update(mSecret.getBytes("UTF-8"));

			byte[] digestBuff = digest.digest();

			// A Uri.Builder holding only query parameters renders as ?name=value&..., escaping
			// each value. The password travels only inside the hex digest, and the same timestamp
			// that was signed goes out as timestamp$c.
			Uri.Builder uriBuilder = new Uri.Builder()
					.appendQueryParameter("client_id", CLIENT_ID)
					.appendQueryParameter("grant_type", GRANT_TYPE)
					.appendQueryParameter("response_type$c", "xml")
					.appendQueryParameter("username", mLogin)
					.appendQueryParameter("timestamp$c", timestamp)
					.appendQueryParameter("client_secret", Utils.bytesToHex(digestBuff));

			return new HttpGet(getUrl().concat(uriBuilder.toString()));
		}
	}

	/**
	 * Subclasses differ only by method name; the query is agreement_number set to the login and
	 * access_token set to the token.
	 */
	private static class GenericRequest<T> extends ApiRequest<T> {
		protected String mLogin;
		protected String mAccessToken;

		public GenericRequest(String method, String login, String accessToken) {
			super(method);
			mLogin = login;
			mAccessToken = accessToken;
		}

		@Override
		public HttpRequestBase getHttpRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException {

			Uri.Builder uriBuilder = new Uri.Builder()
					.appendQueryParameter("agreement_number", mLogin)
					.appendQueryParameter("access_token", mAccessToken);

			return new HttpGet(getUrl().concat(uriBuilder.toString()));
		}
	}

	public static final class BillingUrlRequest extends GenericRequest<BillingUrlRequest> {
		public BillingUrlRequest(String login, String accessToken) {
			super("rtu_client.get_bill_by_agr", login, accessToken);
		}
	}

	public static final class RtuParamsRequest extends GenericRequest<RtuParamsRequest> {
		public RtuParamsRequest(String login, String accessToken) {
			super("rtu_client.get_api_rtu_param", login, accessToken);
		}
	}

	public static final class BalanceRequest extends GenericRequest<BalanceRequest> {
		public BalanceRequest(String login, String accessToken) {
			super("rtu_client.get_balance", login, accessToken);
		}
	}

	public static final class CdrRequest extends GenericRequest<CdrRequest> {
		protected String mNumber;
		
		public CdrRequest(String login, String accessToken, String number) {
			super("rtu_client.get_call_cost", login, accessToken);
			mNumber = number;
		}

		@Override
		public HttpRequestBase getHttpRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException {

			// Sends the same two parameters as GenericRequest, plus called_number.
			Uri.Builder uriBuilder = new Uri.Builder()
					.appendQueryParameter("agreement_number", mLogin)
					.appendQueryParameter("access_token", mAccessToken)
					.appendQueryParameter("called_number", mNumber);

			return new HttpGet(getUrl().concat(uriBuilder.toString()));
		}
	}
}
