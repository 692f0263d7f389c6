/*
 * Holds the parsing shared by the vendor's XML replies. A reply must start at a data element, and
 * each child start tag inside it goes to the mapper registered under its name. The base
 * constructor registers the status and messages mappers, which set the error flag, error code and
 * error text. Subclasses add their own result-tag mappers in their constructors. Mappers receive
 * the response object and write its fields directly.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;

public abstract class GenericResponse extends ApiResponse {

    // related api elements
    protected static final String TAG_DATA = "data";
    protected static final String TAG_STATUS = "status";
    protected static final String TAG_MESSAGES = "messages";
    protected static final String TAG_CODE = "code";
    protected static final String TAG_TEXT = "text";
    protected static final String TAG_RESULT = "result";

    protected static final XmlMapper<GenericResponse> STATUS_MAPPER = new XmlMapper<GenericResponse>(XmlPullParser.START_TAG, TAG_STATUS) {
        @Override
        public void map(XmlPullParser parser, GenericResponse resp) throws XmlPullParserException, IOException {
            String isOK = XmlUtils.xmlReadSimpleTextData(parser, mName);
            // Only the exact text "1" means success, so "0", an empty tag or a missing value all
            // set the error flag.
            resp.mIsError = !"1".equals(isOK);
        }
    };

    protected static final XmlMapper<GenericResponse> MESSAGES_MAPPER = new XmlMapper<GenericResponse>(XmlPullParser.START_TAG, TAG_MESSAGES) {
        @Override
        public void map(XmlPullParser parser, GenericResponse resp) throws XmlPullParserException, IOException {
            // process tags in this block
            parser.next();
            while (!XmlUtils.isEndOfTagOrDocument(parser)) {

                // parse known tags in this block and skip others
                if (parser.getEventType() == XmlPullParser.START_TAG && TAG_CODE.equals(parser.getName())) {
                    // If code or text appears more than once, the last one read wins.
                    resp.mError = XmlUtils.xmlReadSimpleTextData(parser, TAG_CODE);
                } else if (parser.getEventType() == XmlPullParser.START_TAG && TAG_TEXT.equals(parser.getName())) {
                    resp.mErrorDescription = XmlUtils.xmlReadSimpleTextData(parser, TAG_TEXT);
                } else {
                    // skip unknown tags
                    XmlUtils.xmlDrainTag(parser);
                }
            }
            // step past </messages>, as the other mappers step past their end tag
            parser.next();
        }
    };

    public GenericResponse() {
        // register mappers
        mRegistry.register(TAG_STATUS, STATUS_MAPPER);
        mRegistry.register(TAG_MESSAGES, MESSAGES_MAPPER);
    }

    @Override
    protected void doParse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // expect opening <data> tag
        parser.require(XmlPullParser.START_TAG, null, TAG_DATA);

        // process response tags
        parser.next();
        // If the current event is not a data start tag, require throws XmlPullParserException
        // before any mapper runs. The loop then runs until the end of data or of the document,
        // stepping over non-tag events one at a time.
        while (!XmlUtils.isEndOfTagOrDocument(parser)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // When the registry call returns false, the element is drained so the loop resumes
                // after it.
                if (!doParseCurrentTagWithMapper(parser, mRegistry)) {
                    XmlUtils.xmlDrainTag(parser);
                }
            } else {
                // skip non-tag events
                parser.next();
            }
        }
    }
}
