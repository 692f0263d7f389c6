package ru.beldavo.rtuprototype.rtuconnection;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.Utils;

/**
 * Reads the answer to a one-command request: <Root><command ...>...</command></Root>. A response
 * that is not XML, that carries Root/Errors/error, or that has no command element is rejected
 * here. A per-command <result> is left for the caller to check.
 */
public class RtuCommandParser {

    private final String mMessage;
    private final Element mElement;

    public RtuCommandParser(String response) throws RtuParserErrorException {
        mMessage = response;
        Document doc;
        try {
            doc = Utils.createDocumentFromString(response);
        } catch (ParserConfigurationException e) {
            throw new RtuParserErrorException(response);
        } catch (SAXException e) {
            throw new RtuParserErrorException(response);
        } catch (IOException e) {
            throw new RtuParserErrorException(response);
        }

        Element root = doc.getDocumentElement();
        Element command = null;
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals("Errors")) {
                NodeList errors = ((Element) node).getElementsByTagName("error");
                String reason = errors.getLength() > 0 ? ((Element) errors.item(0)).getAttribute("reason") : "";
                throw new RtuParserErrorException(response, reason);
            }
            if (command == null && node.getNodeName().equals("command")) {
                command = (Element) node;
            }
        }
        if (command == null) {
            throw new RtuParserErrorException(response);
        }
        mElement = command;
    }

    public Element getElement() {
        return mElement;
    }

    /**
     * Text of the first element with this name inside the command, or null when there is none.
     */
    public String getValueForTag(String tag) {
        NodeList list = mElement.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    public String getValueForTagOrThrow(String tag) throws RtuParserErrorException {
        String value = getValueForTag(tag);
        if (value == null) {
            throw new RtuParserErrorException(mMessage, "No <" + tag + "> in the response");
        }
        return value;
    }

    public String getMessage() {
        return mMessage;
    }
}
