/*
 * Base for XML API responses. A subclass registers XmlMapper objects under tag names, and its
 * doParse walks the tags and hands each known one to its mapper, which writes into the response.
 * parse sets up the pull parser, skips to the first start tag, calls doParse, then reads to the
 * end of the document. The error fields are shared by every response and are set by the mappers a
 * subclass registers.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.beldavo.rtuprototype.common.XmlUtils;

public abstract class ApiResponse {

	/**
	 * Maps xml event to ApiResponse object field
	 * 
	 */
	abstract static class XmlMapper<T> {
		protected final int mEvent;
		protected final String mName;

		public XmlMapper(int event, String name) {
			mEvent = event;
			mName = name;
		}

		public abstract void map(XmlPullParser xml, T response) throws XmlPullParserException, IOException;
	}

	static final class XmlMapperRegistry {
		/**
		 * Keyed by tag name; registering a name again replaces the earlier mapper.
		 */
		private HashMap<String, XmlMapper<?>> mRegistry = new HashMap<String, XmlMapper<?>>();

		public void register(String name, XmlMapper<?> mapper) {
			mRegistry.put(name, mapper);
		}

		public void unregister(String name) {
			mRegistry.remove(name);
		}

		public XmlMapper<?> getMapper(String name) {
			return mRegistry.get(name);
		}
	}

	protected final XmlMapperRegistry mRegistry = new XmlMapperRegistry();
	protected boolean mIsError = false;
	protected String mError;
	protected String mErrorDescription;

	public boolean isError() {
		return mIsError;
	}

	public String getError() {
		return mError;
	}

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public final void parse(InputStream inputStream, String inputEncoding) throws IOException, XmlPullParserException {

		try {
			XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlParser.setInput(inputStream, inputEncoding);
			parse(xmlParser);
		} finally {
			// The stream is closed even when parsing fails, and errors from closing are dropped so
			// they cannot hide the parse outcome.
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {

		// find first start tag
		parser.require(XmlPullParser.START_DOCUMENT, null, null);
		// The parser must still be at START_DOCUMENT, so require rejects a parser that has already
		// advanced.
		while (parser.getEventType() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Document is empty", parser, null);
			}
			parser.next();
		}

		// start parsing from the first start tag
		doParse(parser);

		// drain to end of document
		XmlUtils.xmlDrainTo(parser, XmlPullParser.END_DOCUMENT, null);
	}

	protected final boolean doParseCurrentTagWithMapper(XmlPullParser xml, XmlMapperRegistry registry)
			throws XmlPullParserException, IOException {
		// The unchecked cast holds only while each mapper is registered in a response of the type
		// it writes to.
		@SuppressWarnings("unchecked")
		XmlMapper<ApiResponse> mapper = ((XmlMapper<ApiResponse>) registry.getMapper(xml.getName()));

		if (xml.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Can't parse error from unknown place", xml, null);
		}

		// For an unregistered tag this returns false without consuming the tag, and the caller
		// skips it. Any mapper failure, such as a bad number, comes out as an
		// XmlPullParserException.
		boolean result = false;
		if (mapper != null) {
			result = true;
			try {
				mapper.map(xml, this);
			} catch (Exception e) {
				throw new XmlPullParserException("Exception while mapping xml data", xml, e);
			}
		}

		return result;
	}

	protected abstract void doParse(XmlPullParser xml) throws XmlPullParserException, IOException;
}
