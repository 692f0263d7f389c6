/*
 * Declares the vendor-neutral contract for API calls. A caller first packs an action and its
 * attributes into an Intent with createApiCallIntent, and createApiCall later turns such an Intent
 * into an AbstractApiCall. The string constants name the shared actions and extras, and each of
 * them starts with AGNOSTIC_PREFIX.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Intent;

import ru.beldavo.rtuprototype.auth.AbstractApiCall;
import ru.beldavo.rtuprototype.common.Attribute;

public interface ApiCallFactory {
	
	public static final String AGNOSTIC_PREFIX = "Api.agnostic.";
	/**
	 * Action names nest: the response action is the request action plus ".RESPONSE", giving
	 * "Api.agnostic.cdr.ACTION.RESPONSE".
	 */
	public static final String ACTION_CDR = AGNOSTIC_PREFIX + "cdr.ACTION";
	public static final String ACTION_RESPONSE_CDR = ACTION_CDR + ".RESPONSE";
	
	public static final String EXTRA_CDR_NUMBER = AGNOSTIC_PREFIX + "cdr.EXTRA.inout.number";
	public static final String EXTRA_CDR_DESTINATION = AGNOSTIC_PREFIX + "cdr.EXTRA.out.destination";
	public static final String EXTRA_CDR_PROCESSED_NUMBER = AGNOSTIC_PREFIX + "cdr.EXTRA.out.processed_number";
	public static final String EXTRA_CDR_RATE = AGNOSTIC_PREFIX + "cdr.EXTRA.out.rate";
	public static final String EXTRA_CDR_CURRENCY = AGNOSTIC_PREFIX + "cdr.EXTRA.out.currency";
	public static final String EXTRA_CDR_TEXT_RESPONSE = AGNOSTIC_PREFIX + "cdr.EXTRA.out.text_response";
	/**
	 * The common error extras carry a flag, a message and an HTTP code, and their keys are not
	 * tied to the cdr action.
	 */
	public static final String EXTRA_COMMON_IS_ERROR = AGNOSTIC_PREFIX + "common.EXTRA.out.is_error";
	public static final String EXTRA_COMMON_ERROR_MESSAGE = AGNOSTIC_PREFIX + "common.EXTRA.out.error_message";
	public static final String EXTRA_COMMON_ERROR_HTTP_CODE = AGNOSTIC_PREFIX + "common.EXTRA.out.error_http_code";

	public Intent createApiCallIntent(String action, Attribute<?>... attrs);
	public AbstractApiCall createApiCall(Intent request);
}
