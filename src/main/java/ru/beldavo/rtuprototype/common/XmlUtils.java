package ru.beldavo.rtuprototype.common;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utilities simplifying xml parsing with {@link XmlPullParser}.
 */
public class XmlUtils {


    public static final boolean isEndOfTagOrDocument(XmlPullParser parser) throws XmlPullParserException {
        return isEndOfTagOrDocument(parser, false);
    }

    /**
     * Thread.interrupted() clears the interrupt flag, which is carried on as the cause of the
     * thrown exception instead. Pass true where the check must not consume the flag.
     */
    public static final boolean isEndOfTagOrDocument(XmlPullParser parser, boolean ignoreThreadInterruption) throws XmlPullParserException {

        // we want to interrupt infinite xml parsing
        if (!ignoreThreadInterruption && Thread.interrupted()) {
            throw new XmlPullParserException("Parsing is interrupted", parser, new InterruptedException("Thread is interrupted"));
        }

        final int event = parser.getEventType();
        return event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT;
    }

    public static final boolean isEndOfDocument(XmlPullParser parser) throws XmlPullParserException {
        return isEndOfDocument(parser, false);
    }

    /**
     * Same interruption check as in isEndOfTagOrDocument.
     */
    public static final boolean isEndOfDocument(XmlPullParser parser, boolean ignoreThreadInterruption) throws XmlPullParserException {

        // we want to interrupt infinite xml parsing
        if (!ignoreThreadInterruption && Thread.interrupted()) {
            throw new XmlPullParserException("Parsing is interrupted", parser, new InterruptedException("Thread is interrupted"));
        }

        final int event = parser.getEventType();
        return event == XmlPullParser.END_DOCUMENT;
    }

    /**
     * Reads string value which is placed within closing tags.
     * <br/><br/>
     * <b>Note: assumes that querying parser is within opening tag with name tagName.</b>
     * 
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static final String xmlReadSimpleTextData(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        String result = null;

        int event = parser.getEventType();

        parser.require(XmlPullParser.START_TAG, null, tagName);

        //inside tag
        while (!isEndOfTagOrDocument(parser)) {

            if (event == XmlPullParser.TEXT) {
                result = parser.getText();
            }
            event = parser.next();
        }

        parser.require(XmlPullParser.END_TAG, null, tagName);

        parser.next();

        return result;
    }

    /**
     * Iterates through parser events until the supplied event type (with matching
     * name for tags) is reached or the xml document ends.
     * <br/><br/>
     * <b>Note: data isn't validated</b>
     * 
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static final void xmlDrainTo(XmlPullParser parser, int eventType, String tagName) throws XmlPullParserException, IOException {
        while (!isEndOfDocument(parser)) {
            int currentEventType = parser.getEventType();
            if (currentEventType == eventType) {
                //either any found of desire found
                if (currentEventType == XmlPullParser.START_TAG
                        || currentEventType == XmlPullParser.END_TAG) {
                    //tag name should match
                    if (tagName.equals(parser.getName())) {
                        break;
                    }
                } else {
                    //no matter what data, just drained to it
                    break;
                }
            } else if (currentEventType == XmlPullParser.START_TAG) {
                xmlDrainTag(parser);
                // the event after the drained element is examined, not skipped
                continue;
            }
            parser.next();
        }
    }

    /**
     * Iterates through all supplied parser data events to the parser end tag.
     * Data isn't validated, pass is done for all START_TAG an END_TAG.
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static final void xmlDrainTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        do {
            int event = parser.next();
            //possibly some ignored tags, one right after another
            while (event == XmlPullParser.START_TAG) {
                xmlDrainTag(parser);
                event = parser.getEventType();
            }

        } while (!isEndOfTagOrDocument(parser));

        parser.next();
    }

    //////
    // nested tag handling
    /////

    /**
     * Iterates xml events to the next nested tag with supplied name,
     * and ignore all tags that doesn't match. A null name matches any tag.
     * <br/><br/>
     * If the nested tag doesn't found when iterated to parent tag closure,
     * or document end - returns false, otherwise sets the parser
     * to this nested tag opening and returns true.
     */
    public static boolean xmlDrainToNested(XmlPullParser parser, String nestedTagName) throws XmlPullParserException, IOException {
        String[] listedTagNames = null;
        if (nestedTagName != null) {
            listedTagNames = new String[]{nestedTagName};
        }
        return xmlDrainToNested(parser, listedTagNames);
    }

    /**
     * A null array matches any tag. On true the parser rests on the matching START_TAG. On false
     * it rests on the parent's END_TAG or END_DOCUMENT.
     */
    public static boolean xmlDrainToNested(XmlPullParser parser, String[] listedTagNames) throws XmlPullParserException, IOException {
        boolean result = false;

        int event = parser.getEventType();

        // Step past the parent's own start tag so the parent is not matched itself.
        if (event == XmlPullParser.START_TAG) {
            //ignore first nesting
            parser.next();
        }
        //inside tag
        while (!isEndOfTagOrDocument(parser)) {

            event = parser.getEventType();

            if (event == XmlPullParser.START_TAG) {

                String tagName = parser.getName();

                if (listedTagNames == null || tagIsListed(listedTagNames, tagName)) {
                    result = true;
                    break;
                }

                // Non-matching siblings are skipped together with their children.
                xmlDrainTag(parser);
            } else {
                //other events not interesting, skip them
                parser.next();
            }
        }

        return result;
    }

    /**
     * A null list gives false, since callers handle a null list as match-any before calling. A
     * null tag name with a list gives true.
     */
    private static boolean tagIsListed(String[] listedTagNames, String tagName) {
        boolean result = false;
        if (listedTagNames != null) {
            if (tagName != null) {
                for (String listedTagName : listedTagNames) {
                    if (tagName.equals(listedTagName)) {
                        result = true;
                        break;
                    }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

}
