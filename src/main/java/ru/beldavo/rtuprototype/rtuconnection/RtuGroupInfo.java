/*
 * Parses the server's group list into RtuGroupInfo objects, copying each group's guid, name,
 * change_time and type attributes as strings. A response that carries a result tag is treated as a
 * command error and throws instead. The list produced here is what RtuContactInfo.parse needs to
 * resolve the group guids of contacts.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RtuGroupInfo implements Serializable {
    
    public String guid;
    public String changeTime;
    public String name; 
    public String type;

    public static ArrayList<RtuGroupInfo> parse(String response)
                throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {

        ArrayList<RtuGroupInfo> groups = new ArrayList<RtuGroupInfo>();
        RtuCommandParser groupParser = new RtuCommandParser(response);
        // Any result tag, whatever its value, marks the response as an error. The exception then
        // carries the reason tag and the parser's message.
        String resultCode = groupParser.getValueForTag("result");
        if (resultCode != null) {
            throw new RtuCommandErrorException(groupParser.getValueForTagOrThrow("reason"),
                    groupParser.getMessage());
        }
        Element groupsElement = groupParser.getElement();
        NodeList groupNodes = groupsElement.getChildNodes();
        for (int i = 0; i < groupNodes.getLength(); i++) {
            Node currentNode = groupNodes.item(i);
            // Only children named group become entries; text nodes and other children are ignored.
            if (!currentNode.getNodeName().equals("group")) {
                continue;
            }
            RtuGroupInfo group = new RtuGroupInfo();
            Element currentElement = (Element) currentNode;
            group.guid = currentElement.getAttribute("guid");
            group.name = currentElement.getAttribute("name");
            group.changeTime = currentElement.getAttribute("change_time");
            group.type = currentElement.getAttribute("type");
            groups.add(group);
        }

        return groups;
    }
    
    @Override
    public String toString() {
        return "{ " + guid + ", " + name + ", " + type + ", " + changeTime + " }";
    }

    /**
     * Returns the guid of the first group whose name equals title, or null if none match. A group
     * with a null name does not match, but a null title throws.
     */
    public static String findGroupGuidByName(List<RtuGroupInfo> groups, String title) {
        for (RtuGroupInfo group : groups) {
            if (title.equals(group.name)) {
                return group.guid;
            }
        }
        return null;
    }         
}
