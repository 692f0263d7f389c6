/*
 * Reads the billing URL from a result element that holds billing, which holds url. getUrl stays
 * null when either level is missing.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;

public class BillingUrlResponse extends GenericResponse {

    protected static final String TAG_BILLING = "billing";
    protected static final String TAG_URL = "url";

    protected static final XmlMapper<BillingUrlResponse> BILLING_URL_MAPPER = new XmlMapper<BillingUrlResponse>(
            XmlPullParser.START_TAG, TAG_RESULT) {
        @Override
        public void map(XmlPullParser xml, BillingUrlResponse response) throws XmlPullParserException, IOException {
            // Each early return drains one tag per level already entered: one while only result is
            // open, two once billing is open as well.
            if (!XmlUtils.xmlDrainToNested(xml, TAG_BILLING)) {
                XmlUtils.xmlDrainTag(xml);
                return;
            }

            if (!XmlUtils.xmlDrainToNested(xml, TAG_URL)) {
                XmlUtils.xmlDrainTag(xml);
                XmlUtils.xmlDrainTag(xml);
                return;
            }

            // After the url is read, the two xmlDrainTag calls close billing and then result, so
            // the parser ends past the result element.
            response.mUrl = XmlUtils.xmlReadSimpleTextData(xml, TAG_URL);

            XmlUtils.xmlDrainTag(xml);
            XmlUtils.xmlDrainTag(xml);
        }
    };

    private String mUrl;

    public BillingUrlResponse() {
        super();

        mRegistry.register(TAG_RESULT, BILLING_URL_MAPPER);
    }

    public String getUrl() {
        return mUrl;
    }
}
