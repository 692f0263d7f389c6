/*
 * Parses the authorisation reply, whose root access element has children that carry the access
 * token, the refresh token or an error. The constructor registers one mapper per child tag, and
 * doParse walks the children and hands each known one to its mapper. The mappers are static and
 * hold no state, so every instance shares them.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;

public class AuthResponse extends ApiResponse {

	protected static final String TAG_ERROR = "error";
	protected static final String TAG_ERROR_DESCRIPTION = "error_description";
	protected static final String TAG_ERROR_DESCRIPRION = "error_descriprion";
	protected static final String TAG_ACCESS = "access";
	protected static final String TAG_ACCESS_TOKEN = "access_token";
	protected static final String TAG_REFRESH_TOKEN = "refresh_token";

	/**
	 * The error mappers are typed on ApiResponse because they only touch the shared error fields,
	 * which they reach directly from inside the package.
	 */
	protected static final XmlMapper<ApiResponse> ERROR_MAPPER = new XmlMapper<ApiResponse>(XmlPullParser.START_TAG,
			TAG_ERROR) {
		@Override
		public void map(XmlPullParser xml, ApiResponse response) throws XmlPullParserException, IOException {
			response.mError = XmlUtils.xmlReadSimpleTextData(xml, mName);
			response.mIsError = true;
		}
	};

	protected static final XmlMapper<ApiResponse> ERROR_DESCRIPTION_MAPPER = new XmlMapper<ApiResponse>(
			XmlPullParser.START_TAG, TAG_ERROR_DESCRIPTION) {
		@Override
		public void map(XmlPullParser xml, ApiResponse response) throws XmlPullParserException, IOException {
			response.mErrorDescription = XmlUtils.xmlReadSimpleTextData(xml, mName);
			response.mIsError = true;
		}
	};

	/**
	 * Both description tag spellings fill the same field, and either one marks the response as an
	 * error.
	 */
	protected static final XmlMapper<ApiResponse> ERROR_DESCRIPRION_MAPPER = new XmlMapper<ApiResponse>(
			XmlPullParser.START_TAG, TAG_ERROR_DESCRIPRION) {
		@Override
		public void map(XmlPullParser xml, ApiResponse response) throws XmlPullParserException, IOException {
			response.mErrorDescription = XmlUtils.xmlReadSimpleTextData(xml, mName);
			response.mIsError = true;
		}
	};

	protected static final XmlMapper<AuthResponse> ACCESS_TOKEN_MAPPER = new XmlMapper<AuthResponse>(
			XmlPullParser.START_TAG, TAG_ACCESS_TOKEN) {

		@Override
		public void map(XmlPullParser xml, AuthResponse response) throws XmlPullParserException, IOException {
			response.mAccessToken = XmlUtils.xmlReadSimpleTextData(xml, mName);
		}
	};

	protected static final XmlMapper<AuthResponse> REFRESH_TOKEN_MAPPER = new XmlMapper<AuthResponse>(
			XmlPullParser.START_TAG, TAG_REFRESH_TOKEN) {

		@Override
		public void map(XmlPullParser xml, AuthResponse response) throws XmlPullParserException, IOException {
			response.mRefreshToken = XmlUtils.xmlReadSimpleTextData(xml, mName);
		}
	};

	private String mAccessToken;
	private String mRefreshToken;

	public AuthResponse() {
		mRegistry.register(TAG_ERROR, ERROR_MAPPER);
		mRegistry.register(TAG_ERROR_DESCRIPTION, ERROR_DESCRIPTION_MAPPER);
		mRegistry.register(TAG_ERROR_DESCRIPRION, ERROR_DESCRIPRION_MAPPER);
		mRegistry.register(TAG_ACCESS_TOKEN, ACCESS_TOKEN_MAPPER);
		mRegistry.register(TAG_REFRESH_TOKEN, REFRESH_TOKEN_MAPPER);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	@Override
	protected void doParse(XmlPullParser xml) throws XmlPullParserException, IOException {
		// The first tag must be access; otherwise require throws and nothing is read.
		xml.require(XmlPullParser.START_TAG, null, TAG_ACCESS);
		xml.next();
		// A known child is consumed by its mapper, an unknown child is skipped whole with
		// xmlDrainTag, and text or other events are stepped over one at a time. A reply with no
		// token tags leaves both getters returning null.
		while (!XmlUtils.isEndOfTagOrDocument(xml)) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				if (!doParseCurrentTagWithMapper(xml, mRegistry)) {
					XmlUtils.xmlDrainTag(xml);
				}
			} else {
				xml.next();
			}
		}
		// The loop must stop on the closing access tag; the final next moves past it so that parse
		// can drain the rest.
		xml.require(XmlPullParser.END_TAG, null, TAG_ACCESS);
		xml.next();
	}
}
