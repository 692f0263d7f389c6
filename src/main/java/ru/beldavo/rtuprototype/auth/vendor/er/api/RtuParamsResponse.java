/*
 * Parses the reply that delivers connection parameters. On top of the inherited status and
 * messages mappers, a result-tag mapper looks for an api_rtu_param block and gathers its url, user
 * name, password and domain into one RtuCredentials object. Credentials stay null when there is no
 * result tag or no such block. When the block exists, a credentials object is always built, with
 * null for any field whose tag was missing.
 */
package ru.beldavo.rtuprototype.auth.vendor.er.api;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.vendor.er.RtuCredentials;
import ru.beldavo.rtuprototype.common.XmlUtils;

public class RtuParamsResponse extends GenericResponse {

    // related api elements
    protected static final String TAG_API_RTU_PARAM = "api_rtu_param";
    protected static final String TAG_URL = "url_rtu";
    protected static final String TAG_USER_NAME = "user_name";
    protected static final String TAG_PASSWORD = "password";
    protected static final String TAG_DOMAIN = "domain";
    private static final String[] TAGS = {TAG_URL, TAG_USER_NAME, TAG_PASSWORD, TAG_DOMAIN};

    protected static final XmlMapper<RtuParamsResponse> RTU_PARAMS_MAPPER = new XmlMapper<RtuParamsResponse>(XmlPullParser.START_TAG, TAG_RESULT) {
        @Override
        public void map(XmlPullParser parser, RtuParamsResponse resp) throws XmlPullParserException, IOException {
            if (!XmlUtils.xmlDrainToNested(parser, TAG_API_RTU_PARAM)) {
                // no api_rtu_param block - skip the whole tag
                XmlUtils.xmlDrainTag(parser);
                return;
            }

            boolean fetchNext = true;
            String url = null;
            String login = null;
            String password = null;
            String domain = null;
            while (fetchNext) {
                // Each pass finds the next of the four listed tags, and a tag that appears twice
                // overwrites the earlier value.
                fetchNext = XmlUtils.xmlDrainToNested(parser, TAGS);

                if (fetchNext) {
                    if (TAG_URL.equals(parser.getName())) {
                        url = XmlUtils.xmlReadSimpleTextData(parser, TAG_URL);
                    } else if (TAG_USER_NAME.equals(parser.getName())) {
                        login = XmlUtils.xmlReadSimpleTextData(parser, TAG_USER_NAME);
                    } else if (TAG_PASSWORD.equals(parser.getName())) {
                        password = XmlUtils.xmlReadSimpleTextData(parser, TAG_PASSWORD);
                    } else if (TAG_DOMAIN.equals(parser.getName())) {
                        domain = XmlUtils.xmlReadSimpleTextData(parser, TAG_DOMAIN);
                    }
                }
            }

            // save data
            resp.mCredentials = new RtuCredentials(url, login, password, domain);

            // consume current tag & next END tag
            XmlUtils.xmlDrainTag(parser);
            XmlUtils.xmlDrainTag(parser);
        }
    };

    private RtuCredentials mCredentials;

    public RtuParamsResponse() {
        mRegistry.register(TAG_RESULT, RTU_PARAMS_MAPPER);
    }

    public RtuCredentials getCredentials() {
        return mCredentials;
    }

}
