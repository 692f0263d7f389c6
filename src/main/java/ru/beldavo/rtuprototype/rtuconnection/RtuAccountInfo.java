/*
 * Turns one server XML response into an account: user fields, an optional served-user value, a
 * terminal map and a service list. loadFromXML must run first, because every private XPath helper
 * reads the parsed document it stores. loadSystemInfo then attaches a non-empty SIP listener list,
 * which getCurrentSipListener and nextListener walk by index. The terminal methods edit the parsed
 * map in place and move the availableTerminals counter. The whole state round-trips through a
 * Parcel, with fields written and read in one fixed order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class RtuAccountInfo implements Parcelable {

    public String id = null;
    public String user = null;
    public String password = null;
    public String user_caller_id = null;
    public String name = null;
    public String domain = null;
    /**
     * Only addTerminalToList and removeTerminalFromList change this counter; loadFromXML does not
     * set it.
     */
    public int availableTerminals = 0;
    /**
     * Null until loadSystemInfo succeeds; while null, the DnD and forwarding checks return true
     * and isGcmAvailable returns false.
     */
    public RtuSystemInfo systemInfo = null;
    /**
     * Returns response string from server
     */
    public String source;

    /**
     * Parsed response shared by the XPath helpers; null before loadFromXML, so calling them
     * earlier fails.
     */
    private Document mDocument;
    private String mPServedUser;
    /**
     * Null when nothing is loaded or the response has no terminals element; getTerminals throws in
     * that case.
     */
    private Map<String, RtuTerminalInfo> terminals;
    private RtuServicesInfo services;
    private int mCurrentListener = 0; // index of listener that is used successfully

    private String getError() throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        // Under XPath string rules a missing error attribute yields an empty string rather than
        // null, which is why loadFromXML tests isEmpty.
        return (String) xPath.evaluate("//Root/Errors/error/@reason",
                mDocument, XPathConstants.STRING);
    }

    private int getErrorCode() throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        // A missing code attribute evaluates to NaN, and NaN.intValue() is 0, so a response with a
        // reason but no code reports code 0.
        Double errCode = (Double) xPath.evaluate("//Root/Errors/error/@code",
                mDocument, XPathConstants.NUMBER);
        return errCode.intValue();
    }

    private String getBaseSettings(String key) throws XPathExpressionException, RtuParserErrorException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        String res = (String) xPath.evaluate("//Root/BaseSettings/settings/@" + key,
                mDocument, XPathConstants.STRING);
        if (res == null) {
            throw new RtuParserErrorException(source);
        } else {
            return res;
        }
    }

    private String getUserAttributeOrThrow(String key) throws RtuParserErrorException {
        String userAttribute = getUserAttribute(key);
        if (userAttribute == null) {
            throw new RtuParserErrorException(source);
        } else {
            return userAttribute;
        }
    }

    private String getUserAttribute(String key) {

        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        String res = null;
        Element el;
        try {
            // The descendant axis and NODE result pick the first element named key in document
            // order anywhere under User, so a nested element with the same name that comes first,
            // such as a terminal's password, is the one read.
            el = (Element) xPath.evaluate("//Root/command/User//" + key,
                    mDocument, XPathConstants.NODE);
            if (el == null) return null;
        }catch (XPathExpressionException e){
            // An invalid expression built from key is reported as a missing attribute (null), not
            // as an exception.
            return res;
        }
        res = el.getTextContent();
        if (res == null) {
            return null;
        } else {
            return res;
        }
    }

    private RtuServicesInfo getServices() {
        RtuServicesInfo servicesInfo = new RtuServicesInfo();

        // Collects service elements from the whole document. A service is kept only if it has a
        // command child; the first command and first number texts are used, and number stays null
        // when absent.
        NodeList serviceNodeList = mDocument.getElementsByTagName("service");
        for (int i = 0; i < serviceNodeList.getLength(); i++) {
            Element serviceElement = (Element) serviceNodeList.item(i);
            NodeList commandList = serviceElement.getElementsByTagName("command");
            if (commandList != null && commandList.getLength() > 0) {
                String command = commandList.item(0).getTextContent();
                String number = null;

                NodeList numberList = serviceElement.getElementsByTagName("number");
                if (numberList != null && numberList.getLength() > 0) {
                    number = numberList.item(0).getTextContent();
                }

                RtuServicesInfo.ServiceInfo serviceInfo = new RtuServicesInfo.ServiceInfo(command, number);
                servicesInfo.add(serviceInfo);
            }
        }
        return servicesInfo;
    }

    public void addTerminalToList(RtuTerminalInfo term) {
        // Requires terminals to be loaded; a terminal with an existing id replaces that entry but
        // still lowers the counter.
        terminals.put(term.id, term);
        availableTerminals --;
    }

    public void removeTerminalFromList(String id) {
        terminals.remove(id);
        // The counter rises even when id is not in the map.
        availableTerminals ++;
    }

    public void setTerminalDesc(String id, String desc) {
        // The id must be present, otherwise term is null and the next call fails.
        RtuTerminalInfo term = terminals.get(id);
        term.parseDescAndUniqueId(desc);
    }

    public void switchTerminalToSIPMode(String id, SIPCredentials cred) {
        RtuTerminalInfo term = terminals.get(id);
        // Marks the terminal with the LATENT_RTU_CLIENT kind and replaces its login and password
        // with the SIP credentials.
        term.kind = RtuTerminalInfo.LATENT_RTU_CLIENT;
        term.user = cred.login;
        term.password = cred.password;
    }

    private Map<String, RtuTerminalInfo> parseTerminals() throws XPathExpressionException, RtuParserErrorException {

        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();

        Map<String, RtuTerminalInfo> terminals = null;
        Element term = (Element) xPath.evaluate("//Root/command/User//terminals",
                mDocument, XPathConstants.NODE);
        // Returning null here (no terminals element) differs from an empty map (element present
        // but no usable terminal); hasTerminals is false for both, but getTerminals throws only
        // for null.
        if (term == null) {
            return null;
        }

        NodeList list = term.getElementsByTagName("terminal");

        terminals = new HashMap<String, RtuTerminalInfo>();

        for (int i = 0; i < list.getLength(); i++) {
            RtuTerminalInfo terminal = new RtuTerminalInfo();
            Element node = (Element) list.item(i);

            NodeList nl = node.getElementsByTagName("terminal_id");
            if (nl != null && nl.getLength() > 0) {
                terminal.id = nl.item(0).getTextContent();
            }

            nl = node.getElementsByTagName("terminal_type");
            if (nl != null && nl.getLength() > 0) {
                terminal.type = nl.item(0).getTextContent();
            }

            nl = node.getElementsByTagName("login");
            if (nl != null && nl.getLength() > 0) {
                terminal.user = nl.item(0).getTextContent();
            }

            nl = node.getElementsByTagName("password");
            if (nl != null && nl.getLength() > 0) {
                terminal.password = nl.item(0).getTextContent();
            }

            // A terminal is kept only when id, type, login and password are all non-empty;
            // otherwise it is dropped with an error log. A later terminal with the same id
            // overwrites an earlier one.
            if (terminal.id != null && !terminal.id.isEmpty()
                    && terminal.type != null && !terminal.type.isEmpty()
                    && terminal.user != null && !terminal.user.isEmpty()
                    && terminal.password != null && !terminal.password.isEmpty()) {
                terminals.put(terminal.id, terminal);
            }
            else
            {
                RtuLog.e("Wrong terminal params have been received or parsing error has occured");
            }
        }

        return terminals;
    }

    // load account info from XML-string
    public void loadFromXML(String xmlString, String domain) throws RtuParserErrorException, RtuConnectionException {

        try {
            mDocument = Utils.createDocumentFromString(xmlString);
            // source must be set before the attribute reads, because getUserAttributeOrThrow puts
            // it in the exception. If parsing fails, source keeps the previous response.
            source = xmlString;
            String error = getError();
            int errorCode = getErrorCode();

            // The server error check runs before any field is read, so an error response leaves
            // the earlier user fields untouched.
            if (error != null && !error.isEmpty())
                throw new RtuConnectionException(xmlString, error, errorCode);

            // The five required attributes are assigned one by one. If a later one is missing, the
            // earlier fields already hold the new values while terminals, services and domain keep
            // the old ones.
            id = getUserAttributeOrThrow("id");
            user = getUserAttributeOrThrow("user");
            password = getUserAttributeOrThrow("password");
            user_caller_id = getUserAttributeOrThrow("user_caller_id");
            name = getUserAttributeOrThrow("name");
            mPServedUser = getUserAttribute("p_served_user");

            terminals = parseTerminals();

            services = getServices();

            // Stored last, so domain changes only when the whole response parsed.
            this.domain = domain;

        } catch (ParserConfigurationException e) {
            // Every parser, I/O and XPath failure is rethrown as RtuParserErrorException carrying
            // the raw XML.
            throw new RtuParserErrorException(xmlString);
        } catch (SAXException e) {
            throw new RtuParserErrorException(xmlString);
        } catch (IOException e) {
            throw new RtuParserErrorException(xmlString);
        } catch (XPathExpressionException e) {
            throw new RtuParserErrorException(xmlString);
        }
    }

    public RtuSystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void loadSystemInfo(RtuSystemInfo systemInfo) throws RtuConnectionException {
        // Null info, a null listener list and an empty list are all rejected with code -13, which
        // ensures getCurrentSipListener always has index 0 to return.
        if (systemInfo == null) {
            throw new RtuConnectionException(source, "ActiveSipListeners not found", -13);
        } else {
            if (systemInfo.getSipListeners() == null) {
                throw new RtuConnectionException(source, "ActiveSipListeners not found", -13);
            } else {
                if (systemInfo.getSipListeners().isEmpty()) {
                    throw new RtuConnectionException(source, "ActiveSipListeners not found", -13);
                }
            }
        }

        this.systemInfo = systemInfo;
    }

    public void printDebug() {

        // Logs the account and each terminal without its password.
        RtuLog.d("RTU RESPONSE:");
        RtuLog.d("id = " + id);
        RtuLog.d("user = " + user);
        RtuLog.d("user_caller_id = " + user_caller_id);
        RtuLog.d("name = " + name);

        if (terminals != null) {
            for (Iterator<Map.Entry<String, RtuTerminalInfo>> it = terminals.entrySet().iterator(); it
                    .hasNext();) {
                Map.Entry<String, RtuTerminalInfo> entry = it.next();
                RtuTerminalInfo terminal = entry.getValue();
                RtuLog.d("terminal { " + terminal.id + ", " + terminal.type + ", " + terminal.user + " }");
            }
        } else {
            RtuLog.d("terminals is null");
        }
    }

    public RtuSystemInfo.SipListener getCurrentSipListener() {
        // Needs loadSystemInfo to have succeeded; the index is kept valid by nextListener and
        // restored from the parcel.
        return systemInfo.getSipListeners().get(mCurrentListener);
    }

    /**
     * It jumps to start of list if we had iterate through it
     * 
     * @return true if RTU-client can use next listener for SIP transport
     */
    public boolean nextListener() {
        // Wraps around and reports false once the list is used up. With three listeners: 0→1
        // returns true, 1→2 returns true, 2→0 returns false, so a caller can retry until false.
        if (mCurrentListener + 1 == systemInfo.getSipListeners().size()) {
            mCurrentListener = 0;
            return false;
        } else {
            mCurrentListener++;
            return true;
        }
    }

    public String getVoicemailNumber() {
        RtuServicesInfo.ServiceInfo serviceInfo = services.getVoicemailBoxAccess();
        // An empty string means there is no voicemail-box service; services must be loaded.
        return serviceInfo != null ? serviceInfo.number : "";
    }

    public boolean isDnDAvailable() {
        // Short-circuit order matters: services is consulted only when system info exists and the
        // version is not 18, so with version 18 every feature counts as available.
        return systemInfo == null || systemInfo.rtuVersion.is18() || services.getDoNotDisturb() != null;
    }

    public boolean isCallForwardAvailable() {
        return systemInfo == null || systemInfo.rtuVersion.is18() || services.getCallForward() != null;
    }

    public boolean isVoiceMailForwardingAvailable() {
        return systemInfo == null || systemInfo.rtuVersion.is18() || services.getVoicemailForwarding() != null;
    }

    public boolean isVoicemailBoxAccessAvailable() {
        return services.getVoicemailBoxAccess() != null;
    }

    public RtuTerminalInfo firstTerminal() {
        RtuTerminalInfo res = null;
        // For the HashMap that parseTerminals and the parcel produce, which entry comes first is
        // not defined. Returns null for an empty map and fails if terminals is null.
        Iterator<RtuTerminalInfo> iterator = terminals.values().iterator();
        if (iterator.hasNext()) {
            res = iterator.next();
        }
        return res;
    }

    public Map<String, RtuTerminalInfo> getTerminals() {
        if (terminals == null) {
            throw new RuntimeException("Terminals must be loaded. See loadTerminalsAndAccountInfo()");
        }

        return terminals;
    }

    public void loadTerminals(Map<String, RtuTerminalInfo> terminals) {
        this.terminals = terminals;
    }

    public boolean hasTerminals() {
        // Returns false both when nothing is loaded and when the map is empty.
        return terminals != null && terminals.size() > 0;
    }

    public RtuServicesInfo.ServiceInfo findService(String number) {
        return services.findServiceByNumber(number);
    }

    public String getPServedUser() {
        // A served-user value from the response takes precedence over the built URI.
        if (mPServedUser != null) {
            return mPServedUser;
        } else {
            String hierarchicalDomain = "ROOT";
            if (!TextUtils.isEmpty(domain)) {
                hierarchicalDomain = domain + "." + hierarchicalDomain;
            }

            return "<sip:" + id + "@" + hierarchicalDomain + ">";
        }
    }

    public boolean isGcmAvailable() {
        if (systemInfo == null) return false;
        else return systemInfo.rtuVersion.isSupportGcm();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR exactly; adding a field means
        // appending it in both places at the same position.
        dest.writeString(id);
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(user_caller_id);
        dest.writeString(name);
        dest.writeString(domain);
        dest.writeInt(availableTerminals);
        dest.writeParcelable(systemInfo, 0);
        dest.writeString(source);
        dest.writeInt(mCurrentListener);
        dest.writeMap(terminals);
        dest.writeString(mPServedUser);
        dest.writeParcelable(services, 0);
    }

    public static final Parcelable.Creator<RtuAccountInfo> CREATOR = new Parcelable.Creator<RtuAccountInfo>() {

        @Override
        public RtuAccountInfo createFromParcel(Parcel source) {
            RtuAccountInfo info = new RtuAccountInfo();
            info.id = source.readString();
            info.user = source.readString();
            info.password = source.readString();
            info.user_caller_id = source.readString();
            info.name = source.readString();
            info.domain = source.readString();
            info.availableTerminals = source.readInt();
            info.systemInfo = source.readParcelable(getClass().getClassLoader());
            info.source = source.readString();
            info.mCurrentListener = source.readInt();
            // readHashMap always returns a HashMap, whatever map type was written.
            info.terminals = source.readHashMap(getClass().getClassLoader());
            info.mPServedUser = source.readString();
            info.services = source.readParcelable(getClass().getClassLoader());
            return info;
        }

        @Override
        public RtuAccountInfo[] newArray(int size) {
            return new RtuAccountInfo[size];
        }
    };

}
