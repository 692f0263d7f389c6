/*
 * Turns a server response into a list of contacts, using groups already parsed by
 * RtuGroupInfo.parse to resolve each group guid found in the response. The response element holds
 * group elements, and the element children of each group are contacts. A contact listed under
 * several groups is merged by guid into one object, and its groups list gathers every group it
 * appears in. Attributes are copied as strings, and the change time becomes epoch milliseconds.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuContactInfo {

    public String                   guid;
    public String                   name;
    public String                   number;
    public String                   jid;
    public String                   email;
    public List<RtuGroupInfo>       groups = new ArrayList<RtuGroupInfo>();
    public long                     changeTime;
    private boolean                 isFavorite;
    /**
     * Set only by parse, when a contact is first created under a group whose type is not "4";
     * otherwise it stays false.
     */
    private boolean                 isPredefine = false;

    /**
     * The groups list must contain every group guid the response refers to, because one unknown
     * guid aborts the whole parse. The returned contacts share those same RtuGroupInfo objects.
     */
    public static List<RtuContactInfo> parse(String response, List<RtuGroupInfo> groups)
        throws RtuParserErrorException {

        RtuCommandParser responseParser = new RtuCommandParser(response);
        Element el = responseParser.getElement();

        List<RtuContactInfo> contacts = new ArrayList<RtuContactInfo>();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text nodes and other children not named group are skipped, so only group elements
            // reach the cast to Element.
            if (!node.getNodeName().equals("group")) {
                continue;
            }
            Element nodeElement = (Element) node;
            String groupGuid = nodeElement.getAttribute("guid");
            RtuGroupInfo group = findGroupInfoByGuid(groups, groupGuid);
            if (group == null) {
                throw new RtuParserErrorException(response);
            }
            NodeList contactNodes = node.getChildNodes();
            for (int j = 0; j < contactNodes.getLength(); j++) {
                RtuLog.d("dbg", "currentNode: " + contactNodes.item(j).getNodeName());
                // Whitespace text between contacts is skipped; every element child is read as a
                // contact, whatever its tag name.
                if (contactNodes.item(j).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element contactElement = (Element) contactNodes.item(j);
                String currentContactGuid = contactElement.getAttribute("guid");
                // A contact already created under an earlier group is reused, so each guid yields
                // one entry.
                RtuContactInfo currentContact = findContactByGuid(contacts, currentContactGuid);
                if (currentContact == null) {
                    // add contact
                    currentContact = new RtuContactInfo();
                    contacts.add(currentContact);
                    // The predefine flag is decided only at creation, so it depends on the first
                    // group the contact appears in. For example, a contact listed first under type
                    // "4" and then under type "1" stays non-predefine, while the reverse order
                    // makes it predefine.
                    if (!group.type.equals("4")) {
                        currentContact.setIsPredefine(true);
                    }
                }
                // The plain fields are overwritten on each occurrence, so the last group's
                // attributes win, while the group is appended to the list.
                currentContact.guid = currentContactGuid;
                currentContact.name = contactElement.getAttribute("name");
                currentContact.number = contactElement.getAttribute("number");
                currentContact.jid = contactElement.getAttribute("jid");
                currentContact.email = contactElement.getAttribute("email");
                currentContact.changeTime = parseChangeTime(contactElement
                        .getAttribute("rc_change_time"));
                currentContact.groups.add(group);
            }
        }
        return contacts;
    }

    /**
     * Tries the dotted pattern first and then the dashed one, both in the default time zone. It
     * returns 0 for empty or null text, or for text that neither pattern parses.
     */
    private static long parseChangeTime(String changeTimeStr) {
        if (TextUtils.isEmpty(changeTimeStr)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(changeTimeStr);
        } catch (ParseException e) {
        }

        if (date == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = format.parse(changeTimeStr);
            } catch (ParseException e1) {
            }
        }
        return date != null ? date.getTime() : 0;
    }

    public void setIsPredefine(boolean b) {
        isPredefine = b;
    }

    public boolean isPredefine() {
        return isPredefine;
    }

    /**
     * Returns the first contact with an equal guid, or null if there is none. Every contact in the
     * list needs a non-null guid, or the comparison throws.
     */
    public static RtuContactInfo findContactByGuid(List<RtuContactInfo> contacts, String guid) {
        for (RtuContactInfo contact : contacts) {
            if (contact.guid.equals(guid)) {
                return contact;
            }
        }
        return null;
    }

    private static RtuGroupInfo findGroupInfoByGuid(List<RtuGroupInfo> groups, String groupGuid) {
        for (RtuGroupInfo group : groups) {
            if (group.guid.equals(groupGuid)) {
                return group;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        String s = "{ " + guid + ", " + name + ", " + number + ", " + jid + ", " + email 
                + ", " + changeTime + ", {";
        for (RtuGroupInfo group: groups) {
            s += group + ", ";
        }       
        s += "} }";
        return s;
    }

    /**
     * The answer comes from group membership, true when any group is named exactly "Favorite". The
     * private isFavorite field is not read.
     */
    public boolean isFavorite() {
        for (RtuGroupInfo group : groups) {
            if (group.name.equals("Favorite")) {
                return true;
            }
        }
        return false;
    }
}
