/*
 * Collects login, password and access token through chained setters, then builds each API request
 * from the fields that request takes. The fields persist, so one builder can make several
 * requests.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import ru.beldavo.rtuprototype.auth.vendor.er.api.ApiRequest;

public class RequestBuilder {
	
	private String mLogin;
	private String mPassword;
	private String mAccessToken;
	
	public RequestBuilder setLogin(String login) {
		mLogin = login;
		return this;
	}
	
	public RequestBuilder setPassword(String password) {
		mPassword = password;
		return this;
	}

	public RequestBuilder setAccessToken(String accessToken) {
		mAccessToken = accessToken;
		return this;
	}
	
	/**
	 * Uses only login and password; a token set earlier is not passed on.
	 */
	public ApiRequest.AuthRequest auth() {
		return new ApiRequest.AuthRequest(mLogin, mPassword);
	}
	
	/**
	 * Each token request reads the fields as they are at call time, so the setters must run first;
	 * an unset field reaches the request as null.
	 */
	public ApiRequest.BillingUrlRequest requestBillingUrl() {
		return new ApiRequest.BillingUrlRequest(mLogin, mAccessToken);
	}
	
	public ApiRequest.RtuParamsRequest requestRtuParams() {
		return new ApiRequest.RtuParamsRequest(mLogin, mAccessToken);
	}
	
	public ApiRequest.BalanceRequest requestBalance() {
		return new ApiRequest.BalanceRequest(mLogin, mAccessToken);
	}
	
	public ApiRequest.CdrRequest requestCdr(String number) {
		return new ApiRequest.CdrRequest(mLogin, mAccessToken, number);
	}
	
}
