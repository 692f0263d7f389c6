/*
 * Parses a call-cost reply. The status and messages handling is inherited, and a mapper registered
 * for the result tag looks for a call_cost block and copies its called number, price and area name
 * into the response. The mapper writes straight into the private fields of the response it is
 * given, and the getters only return them. Their values therefore mean something only after
 * parsing has run, and each stays null when its tag, or the whole block, is absent.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;

public class CdrResponse extends GenericResponse {

    // related api elements
    protected static final String TAG_CALL_COST = "call_cost";
    protected static final String TAG_CALLED_NUMBER = "called_number";
    protected static final String TAG_PRICE = "price";
    protected static final String TAG_AREA_NAME = "area_name";
    /**
     * The loop below reads only these three names.
     */
    private static final String[] TAGS = {TAG_CALLED_NUMBER, TAG_PRICE, TAG_AREA_NAME};

    protected static final XmlMapper<CdrResponse> CDR_MAPPER = new XmlMapper<CdrResponse>(XmlPullParser.START_TAG, TAG_RESULT) {
        @Override
        public void map(XmlPullParser parser, CdrResponse resp) throws XmlPullParserException, IOException {
            if (!XmlUtils.xmlDrainToNested(parser, TAG_CALL_COST)) {
                // no call_cost block - skip the whole tag
                XmlUtils.xmlDrainTag(parser);
                return;
            }

            boolean fetchNext = true;
            String calledNumber = null;
            String price = null;
            String areaName = null;
            while (fetchNext) {
                // Each pass moves to the next of the listed tags, and false ends the loop. A
                // repeated tag overwrites the earlier value: two price tags leave the second one.
                fetchNext = XmlUtils.xmlDrainToNested(parser, TAGS);

                if (fetchNext) {
                    if (TAG_CALLED_NUMBER.equals(parser.getName())) {
                        calledNumber = XmlUtils.xmlReadSimpleTextData(parser, TAG_CALLED_NUMBER);
                    } else if (TAG_PRICE.equals(parser.getName())) {
                        price = XmlUtils.xmlReadSimpleTextData(parser, TAG_PRICE);
                    } else if (TAG_AREA_NAME.equals(parser.getName())) {
                        areaName = XmlUtils.xmlReadSimpleTextData(parser, TAG_AREA_NAME);
                    }
                }
            }

            // save data
            resp.mCalledNumber = calledNumber;
            resp.mPrice = price;
            resp.mAreaName = areaName;

            // consume current tag & next END tag
            XmlUtils.xmlDrainTag(parser);
            XmlUtils.xmlDrainTag(parser);
        }
    };

    private String mCalledNumber;
    private String mPrice;
    private String mAreaName;

    public CdrResponse() {
        // This runs after the base constructor, so the result mapper joins the status and messages
        // mappers already registered there.
        mRegistry.register(TAG_RESULT, CDR_MAPPER);
    }

    public String getCalledNumber() {
        return mCalledNumber;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getAreaName() {
        return mAreaName;
    }

}
