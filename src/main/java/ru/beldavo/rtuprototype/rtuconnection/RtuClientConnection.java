/*
 * Talks to the RTU server about the account, system info, contacts, terminals, missed calls, call
 * forwarding and voicemail. Each public method builds a request, most of them through request() so
 * that the credentials come first, and hands it to send. It then checks the answer at the level it
 * needs: checkServerError for errors under <Errors>, parseCommand for a <result> in the command,
 * or parseChecked for both, before a parser class reads the data. Network, server, command and
 * parse failures mostly surface as separate checked exceptions. The class keeps no state between
 * calls, so calls can come in any order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingCondition;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingType;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingWeekDays;

/**
 * Static client of the RTU server. Every call POSTs one XML request (RtuRequestBuilder, with the
 * credentials in <authorize>) to http://server/mobile_request/get.aspx and reads one XML answer.
 * server is "host:port" without a scheme.
 */
public class RtuClientConnection {

    /**
     * The connect timeout is 14 s and the read timeout 15 s; a call that hits either ends as
     * RtuNetworkErrorException(-1), since a timeout is an IOException.
     */
    public static final int CONNECTION_TIMEOUT_MS = 14000;
    public static final int SOCKET_TIMEOUT_MS = 15000;

    /**
     * The <service> text that marks the do-not-disturb item among the forwarding items.
     */
    private static final String DND_SERVICE = RtuServicesInfo.DO_NOT_DISTURB;

    /**
     * Starts a request with its <authorize> part; the caller adds one command, and send closes the
     * request with end().
     */
    private static RtuRequestBuilder request(String user, String password, String domain) {
        return RtuRequestBuilder.makeRequest().authorize(user, password, domain);
    }

    /**
     * No connection, a timeout or any status but 200 is a network error.
     */
    private static String send(String server, RtuRequestBuilder builder) throws RtuNetworkErrorException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + server + "/mobile_request/get.aspx").openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(SOCKET_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // end() is called here, so callers pass the builder still open. The body is encoded
            // once so that its byte length, not its character count, sets the fixed length.
            byte[] body = builder.end().build().getBytes("UTF-8");
            // Fixed-length streaming sends a Content-Length and streams the body without buffering
            // it whole.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                RtuLog.e("RTU server " + server + " answered HTTP " + status);
                // The HTTP status is kept in the exception; -1 below stands for getting no answer
                // at all.
                throw new RtuNetworkErrorException(status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are collected first and decoded once at the end, so a UTF-8 character split
            // across two 4096-byte reads still decodes whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            RtuLog.e("RTU server " + server + " is unreachable", e);
            throw new RtuNetworkErrorException(-1);
        } catch (IllegalArgumentException e) {
            // a malformed "host:port"
            throw new RtuNetworkErrorException(-1);
        } finally {
            // Runs on success and on every failure, so the connection is released however the call
            // ends.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Root/Errors/error (a refused login, for one) becomes RtuConnectionException. A response that
     * is not XML is left for the parsers to reject.
     */
    private static void checkServerError(String response) throws RtuConnectionException {
        Document doc;
        try {
            doc = Utils.createDocumentFromString(response);
        } catch (Exception e) {
            return;
        }
        // getElementsByTagName searches the whole document, but only the first <error> counts, and
        // only when its parent is <Errors>. An answer whose first <error> sits elsewhere passes
        // this check.
        NodeList errors = doc.getElementsByTagName("error");
        if (errors.getLength() > 0 && errors.item(0).getParentNode().getNodeName().equals("Errors")) {
            Element error = (Element) errors.item(0);
            int code;
            // A missing code attribute reads as an empty string, which fails to parse, so both a
            // missing code and a non-numeric one give 0.
            try {
                code = Integer.parseInt(error.getAttribute("code"));
            } catch (NumberFormatException e) {
                code = 0;
            }
            throw new RtuConnectionException(response, error.getAttribute("reason"), code);
        }
    }

    /**
     * Any <result> in the command is a command error.
     */
    private static RtuCommandParser parseCommand(String response) throws RtuParserErrorException,
            RtuCommandErrorException {
        RtuCommandParser parser = new RtuCommandParser(response);
        // For example, <result>1</result><reason>Unknown guid</reason> throws with the message
        // "Unknown guid"; with no <reason>, the result text itself becomes the message.
        if (parser.getValueForTag("result") != null) {
            String reason = parser.getValueForTag("reason");
            throw new RtuCommandErrorException(reason != null ? reason : parser.getValueForTag("result"), response);
        }
        return parser;
    }

    private static RtuCommandParser parseChecked(String response) throws RtuParserErrorException,
            RtuConnectionException, RtuCommandErrorException {
        // Server errors are checked first, so a refused login is reported as
        // RtuConnectionException even when the answer also carries a <result>.
        checkServerError(response);
        return parseCommand(response);
    }

    public static RtuAccountInfo getAccountInformation(String server, String user, String password, String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException {
        RtuAccountInfo info = new RtuAccountInfo();
        // No error check runs here before the raw answer and the domain go to loadFromXML.
        info.loadFromXML(send(server, request(user, password, domain).getUser()), domain);
        return info;
    }

    /**
     * Logs in with the old password and asks the server to replace it by newPassword.
     */
    public static RtuAccountInfo getAccountInformationWithNewPassword(String server, String user, String oldPassword,
            String domain, String newPassword, Context context)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException {
        // Builds its own authorization with both passwords instead of using request(), and adds
        // the same GetUser command as getAccountInformation.
        RtuRequestBuilder builder = RtuRequestBuilder.makeRequest()
                .authorizeWithNewPassword(user, oldPassword, newPassword, domain).getUser();
        RtuAccountInfo info = new RtuAccountInfo();
        info.loadFromXML(send(server, builder), domain);
        return info;
    }

    /**
     * Answer: <SystemInfo><version/><ActiveSipListeners><listener server="" port=""/>...
     * </ActiveSipListeners><awake_server/><awake_port/></SystemInfo>. Never returns null: an
     * answer that can't be read gives an empty version and no listeners, which
     * RtuAccountInfo.loadSystemInfo then reports.
     */
    public static RtuSystemInfo getSystemInfo(String server, String user, String password, String domain)
            throws RtuNetworkErrorException {
        // Network errors still propagate; only reading the answer is guarded below.
        String response = send(server, request(user, password, domain).getSystemInfo());
        RtuSystemInfo info = new RtuSystemInfo();
        String version = "";
        try {
            RtuCommandParser parser = new RtuCommandParser(response);
            Element element = parser.getElement();
            NodeList listeners = element.getElementsByTagName("listener");
            for (int i = 0; i < listeners.getLength(); i++) {
                Element listener = (Element) listeners.item(i);
                info.addNewSipListener(listener.getAttribute("server"), listener.getAttribute("port"));
            }
            String value = parser.getValueForTag("version");
            // RtuVersionInfo needs "major.minor" at least
            if (value != null && value.trim().matches("\\d+\\.\\d+.*")) {
                version = value.trim();
            }
            info.awakeServer = parser.getValueForTag("awake_server");
            String awakePort = parser.getValueForTag("awake_port");
            // A missing <awake_port> gives 0. A non-numeric one throws NumberFormatException,
            // caught below, after the listeners, the version and the awake server have been read,
            // so those are kept.
            info.awakePort = awakePort != null ? Integer.parseInt(awakePort.trim()) : 0;
        } catch (RtuParserErrorException e) {
            RtuLog.e("SystemInfo: can't parse " + response);
        } catch (NumberFormatException e) {
            RtuLog.e("SystemInfo: wrong awake port in " + response);
        }
        // Placed after the try, so the version is set whether or not reading the answer succeeded.
        info.setVersion(version);
        return info;
    }

    public static List<RtuGroupInfo> getGroupList(String server, String user, String password, String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String response = send(server, request(user, password, domain).getContactList());
        // Only the server-level check runs here; the answer goes straight to RtuGroupInfo.parse.
        checkServerError(response);
        return RtuGroupInfo.parse(response);
    }

    /**
     * A command error is reported as a parser error, since callers only take those.
     */
    public static List<RtuContactInfo> getContactListForGroups(String server, String user, String password,
            String domain, List<RtuGroupInfo> groups) throws RtuNetworkErrorException, RtuParserErrorException {
        // With no group the request would ask for the group list instead.
        if (groups.isEmpty()) {
            return new ArrayList<RtuContactInfo>();
        }
        String response = send(server, request(user, password, domain).getContactListForGroups(groups));
        RtuCommandParser parser = new RtuCommandParser(response);
        // Checked here directly rather than through parseCommand, so the failure comes as
        // RtuParserErrorException; its message is <reason>, which may be absent.
        if (parser.getValueForTag("result") != null) {
            throw new RtuParserErrorException(response, parser.getValueForTag("reason"));
        }
        return RtuContactInfo.parse(response, groups);
    }

    public static String createGroupContact(String server, String user, String password, String domain, String title)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        // Only the command check runs; the new group's guid is read from the answer's <guid>.
        return parseCommand(send(server, request(user, password, domain).createGroupContact(title)))
                .getValueForTagOrThrow("guid");
    }

    public static boolean deleteGroupContact(String server, String user, String password, String domain, String guid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        // Returns true whenever no exception was thrown; as in the other edit and delete calls, a
        // refusal shows only as an exception.
        parseCommand(send(server, request(user, password, domain).deleteGroupContact(guid)));
        return true;
    }

    public static boolean editGroupContact(String server, String user, String password, String domain, String guid,
            String title) throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        parseCommand(send(server, request(user, password, domain).editGroupContact(guid, title)));
        return true;
    }

    /**
     * The Base64 vCard, or null when the server stores none.
     */
    public static String getVCard(String server, String user, String password, String domain, String guid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String vcard = parseCommand(send(server, request(user, password, domain).getVCard(guid)))
                .getValueForTag("vcard");
        // An empty or whitespace-only <vcard> counts as none; any other value has its leading and
        // trailing whitespace trimmed.
        return vcard == null || vcard.trim().isEmpty() ? null : vcard.trim();
    }

    public static String createContact(String server, String user, String password, String domain,
            String contactGuid, String groupGuid, String name, String number, String email, String jid, String vCard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        // Returns the guid the server holds for the contact, read from <guid>.
        return parseCommand(send(server, request(user, password, domain)
                .createContact(contactGuid, groupGuid, name, number, email, jid, vCard))).getValueForTagOrThrow("guid");
    }

    public static boolean addContactToGroup(String server, String user, String password, String domain,
            String contactGuid, String groupGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        parseCommand(send(server, request(user, password, domain).addContactToGroup(contactGuid, groupGuid)));
        return true;
    }

    public static boolean deleteContact(String server, String user, String password, String domain,
            String groupGuid, String contactGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        parseCommand(send(server, request(user, password, domain).deleteContact(groupGuid, contactGuid)));
        return true;
    }

    public static boolean editContact(String server, String user, String password, String domain, String contactGuid,
            String name, String number, String email, String jid, String vCard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        parseCommand(send(server, request(user, password, domain)
                .editContact(contactGuid, name, number, email, jid, vCard)));
        return true;
    }

    public static RTUTerminals getUserTerminal(String server, String user, String password, String domain)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        String response = send(server, request(user, password, domain).getUserTerminal());
        // parseChecked runs only for its exceptions; its parser is dropped, and parseGetTerminals
        // reads the raw answer again.
        parseChecked(response);
        return RtuTerminalInfo.parseGetTerminals(response);
    }

    public static RtuTerminalInfo createUserTerminal(String server, String user, String password, String domain,
            String desc, boolean receivePush, String deviceToken)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        String response = send(server, request(user, password, domain).createUserTerminal(desc, receivePush,
                deviceToken));
        parseChecked(response);
        // The description that was sent is passed to parseCreateTerminal together with the answer.
        return RtuTerminalInfo.parseCreateTerminal(response, desc);
    }

    public static boolean editUserTerminal(String server, String user, String password, String domain, String id,
            String nickname, boolean sendPush, String deviceToken)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        parseChecked(send(server, request(user, password, domain).editUserTerminal(id, nickname, sendPush,
                deviceToken)));
        return true;
    }

    /**
     * The new SIP login and password when the server keeps the terminal as a latent one; empty
     * credentials when it has removed it.
     */
    public static SIPCredentials deleteUserTerminal(String server, String user, String password, String domain,
            String id)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        RtuCommandParser parser = parseChecked(send(server, request(user, password, domain).deleteUserTerminal(id)));
        SIPCredentials credentials = new SIPCredentials();
        // Both values come straight from getValueForTag, so whatever it gives for an absent tag
        // ends up in the credentials unchanged.
        credentials.login = parser.getValueForTag("login");
        credentials.password = parser.getValueForTag("password");
        return credentials;
    }

    public static ArrayList<RtuServerMissedCallInfo> getServerMissedCalls(String server, String user, String password,
            String domain)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        String response = send(server, request(user, password, domain).getMissedCalls());
        // As with terminals, the checked parse is discarded and RtuServerMissedCallInfo.parse
        // reads the raw answer.
        parseChecked(response);
        return RtuServerMissedCallInfo.parse(response);
    }

    public static void deleteServerMissedCalls(String server, String user, String password, String domain,
            ArrayList<String> guids)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // All guids go in one request; nothing is returned, and a failure shows only as an
        // exception.
        parseChecked(send(server, request(user, password, domain).deleteMissedCalls(guids)));
    }

    /**
     * The do-not-disturb item of the forwarding table, or null when the server has none.
     */
    public static RtuCallForwardingInfo getDoNotDisturbSettings(String server, String user, String password,
            String domain)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // Sends the same request as the forwarding list and keeps only items whose <service> is
        // the do-not-disturb text. The null version only affects the voicemail type, which this
        // item does not use. Only the first such item is returned.
        ArrayList<RtuCallForwardingInfo> items = parseForwardings(
                send(server, request(user, password, domain).getCallForwardingSettings()), null, true);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The forwarding rules without the do-not-disturb item.
     */
    public static ArrayList<RtuCallForwardingInfo> getCallForwardingSettings(String server, String user,
            String password, String domain, RtuVersionInfo version)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // The version picks the <service> text that marks a voicemail rule.
        return parseForwardings(send(server, request(user, password, domain).getCallForwardingSettings()), version,
                false);
    }

    public static boolean editDoNotDisturbSettings(String server, String user, String password, String domain,
            boolean isEnabled, String guid)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // guid names the existing do-not-disturb item, as getDoNotDisturbSettings returned it.
        parseChecked(send(server, request(user, password, domain).editDoNotDisturbSettings(guid, isEnabled)));
        return true;
    }

    public static boolean createCallForwardingSettings(String server, String user, String password, String domain,
            ArrayList<RtuCallForwardingInfo> infoList, RtuVersionInfo version)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // The whole list goes in one request, and the version is passed on to the builder; one
        // refused rule fails the whole call.
        parseChecked(send(server, request(user, password, domain).createCallForwardingSettings(infoList, version)));
        return true;
    }

    public static boolean deleteCallForwardingSettings(String server, String user, String password, String domain,
            ArrayList<RtuCallForwardingInfo> infoList)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        // The whole list goes in one request, and true means only that no check threw.
        parseChecked(send(server, request(user, password, domain).deleteCallForwardingSettings(infoList)));
        return true;
    }

    public static boolean editCallForwardingSettings(String server, String user, String password, String domain,
            ArrayList<RtuCallForwardingInfo> infoList)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        parseChecked(send(server, request(user, password, domain).editCallForwardingSettings(infoList)));
        return true;
    }

    public static ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages(String server, String user,
            String password, String domain)
            throws RtuNetworkErrorException, RtuConnectionException, RtuParserErrorException, RtuCommandErrorException {
        String response = send(server, request(user, password, domain).getVoicemailMessages());
        parseChecked(response);
        return RtuVoicemailMessageInfo.parse(response);
    }

    private static String text(Element parent, String tag, String fallback) {
        NodeList list = parent.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins; its text is trimmed. Only an absent element gives the
        // fallback, while an empty one gives "".
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : fallback;
    }

    private static int number(Element parent, String tag) throws RtuParserErrorException {
        try {
            // An absent element reads as 0; a present but non-numeric one, such as "abc" or an
            // empty element, is a parse error carrying the item's text.
            return Integer.parseInt(text(parent, tag, "0"));
        } catch (NumberFormatException e) {
            throw new RtuParserErrorException(parent.getTextContent(), "Wrong <" + tag + ">");
        }
    }

    /**
     * Reads the <item>s of Get AdditionalForwarding (the same fields the builder sends, plus guid
     * and <default>). With dnd only the DoNotDisturb item is kept, otherwise every other item.
     */
    private static ArrayList<RtuCallForwardingInfo> parseForwardings(String response, RtuVersionInfo version,
            boolean dnd) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        // parseChecked reports server and command errors before any item is read.
        Element command = parseChecked(response).getElement();
        ArrayList<RtuCallForwardingInfo> result = new ArrayList<RtuCallForwardingInfo>();
        // The voicemail service text depends on the server version, for example "VoiceMail" when
        // useOldVmsString says so.
        String vmsService = RtuCallForwardingInfo.getVmsString(version);
        // Only direct children named item are read, unlike text(), which looks at all descendants.
        for (Node node = command.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!node.getNodeName().equals("item")) {
                continue;
            }
            Element item = (Element) node;
            String service = text(item, "service", "");
            // Keeps do-not-disturb items when dnd is true and every other item when it is false; a
            // missing <service> reads as "" and so counts as an ordinary rule.
            if (DND_SERVICE.equals(service) != dnd) {
                continue;
            }
            String guid = text(item, "guid", null);
            CallForwardingCondition condition =
                    CallForwardingCondition.getCallForwardingConditionByString(text(item, "state", ""));
            // A missing guid always fails the whole answer; an unknown <state> fails it only for
            // ordinary rules, since a do-not-disturb item falls back to AlWAYS below.
            if (guid == null || (condition == null && !dnd)) {
                throw new RtuParserErrorException(response);
            }
            int days = 0;
            for (CallForwardingWeekDays day : CallForwardingWeekDays.values()) {
                // The tag names are the enum names in lower case, monday to sunday, and Locale.US
                // keeps that lowering independent of the device locale. For example,
                // <monday>true</monday><friday>true</friday> gives 1|16 = 17.
                if ("true".equals(text(item, day.name().toLowerCase(Locale.US), "false"))) {
                    days |= day.getCallForwardingDate();
                }
            }
            // Flags count only for the exact text "true", so "True" or "1" read as false. Missing
            // number and time elements take the template's defaults, and isSync is true because
            // the rule came from the server.
            result.add(new RtuCallForwardingInfo(
                    text(item, "source", ".*"),
                    text(item, "forward", ""),
                    text(item, "time_from", "00:00"),
                    text(item, "time_to", "23:59"),
                    days,
                    "true".equals(text(item, "enabled", "false")),
                    "true".equals(text(item, "days_enabled", "false")),
                    "true".equals(text(item, "time_enabled", "false")),
                    condition != null ? condition : CallForwardingCondition.AlWAYS,
                    number(item, "priority"),
                    number(item, "timeout"),
                    service.equals(vmsService) ? CallForwardingType.VOICE_MAIL_CALL_FORWARDING
                            : CallForwardingType.CALL_FORWARDING,
                    guid,
                    true,
                    "true".equals(text(item, "default", "false"))));
        }
        return result;
    }
}
