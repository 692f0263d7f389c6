/*
 * Loads authentication nodes and two global flags from the raw resource auth_config, then answers
 * lookups over those nodes. load reads the resource into a string and parses it into a DOM. It
 * then adds one node per AuthNode element and builds prefixList, which is sorted longest first.
 * Lookups by server, name, display text, user-name prefix and visible index walk the list. The
 * text, prefix and index lookups skip hidden nodes; the server and name lookups do not. A read or
 * parse failure is logged and leaves the list empty with the default flags.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

/**
 * The class extends ArrayList, so the config is itself the node list, kept in document order.
 */
public class AuthConfig extends ArrayList<AuthNode> {
    private boolean enableUnrestrictedAccess;
    private boolean manualInputAuthPoint;
    /**
     * This list is filled by buildPrefixMap with one entry per prefix of every node.
     */
    private List<PrefixWithNode> prefixList = new LinkedList<>();

    static public AuthConfig loadConfig(Context context) {
        AuthConfig ac = new AuthConfig();
        ac.load(context);
        return ac;
    }

    /**
     * Each entry is compared with ServerInfo.equals against a ServerInfo built from domain. A null
     * entry in any server list ends the search with null, even if a later node would match.
     */
    public AuthNode findNodeByServer(String domain) {
        AuthNode.ServerInfo userServer = new AuthNode.ServerInfo(domain);
        for (AuthNode node : this) {
            for (AuthNode.ServerInfo serverInfo : node.getServerList()) {
                if (serverInfo == null)
                    return null;

                RtuLog.d("findNodeByServer: "+userServer+" & "+serverInfo);
                if (serverInfo.equals(userServer))
                    return node;
            }
        }
        return null;
    }

    public void setManualInputAuthPoint(boolean manualInputAuthPoint) {
        this.manualInputAuthPoint = manualInputAuthPoint;
    }

    public void setEnableUnrestrictedAccess(boolean enableUnrestrictedAccess) {
        this.enableUnrestrictedAccess = enableUnrestrictedAccess;
    }

    public boolean isManualInputAuthPoint() {
        return manualInputAuthPoint;
    }

    public boolean isEnableUnrestrictedAccess() {
        return enableUnrestrictedAccess;
    }

    /**
     * These defaults hold whenever the XML omits the matching attribute or cannot be read or
     * parsed.
     */
    public AuthConfig() {
        enableUnrestrictedAccess = false;
        manualInputAuthPoint = true;
    }

    private String readAuthConfigXml(Context context) {
        String configXml = null;
        InputStream inputStream =  context.getResources().openRawResource(R.raw.auth_config);
        try {
            // The whole resource is read into a buffer sized by available() with one read call,
            // then decoded with the platform default charset.
            byte[] buff = new byte[inputStream.available()];
            inputStream.read(buff);
            inputStream.close();
            configXml = new String(buff, Charset.defaultCharset());
        } catch (IOException e) {
            RtuLog.e("AuthConfig: can't read auth_config.xml",e);
        }
        return configXml;
    }

    public void load(Context context) {
        String configXml = readAuthConfigXml(context);
        RtuLog.i("AuthConfig: raw config: "+configXml);

        // A null string means the read failed and the failure is already logged, so the node list
        // stays empty.
        if (configXml == null)
            return;

        Document doc;
        try {
            doc = Utils.createDocumentFromString(configXml);
        } catch (Exception e) {
            RtuLog.e("AuthConfig: can't parse auth_config.xml",e);
            return;
        }

        // parseXml must run first, because buildPrefixMap collects prefixes from the nodes it has
        // added.
        parseXml(doc);
        buildPrefixMap();

        for (PrefixWithNode prefixWithNode: prefixList)
            RtuLog.d("prefixWithNode { "+ prefixWithNode.prefix +", "+ prefixWithNode.node.getName() +" }");

    }


    // longest prefixes first, so the most specific one matches
    private void buildPrefixMap() {
        for (AuthNode node : this) {
            for (String prefix : node.getPrefixList())
                prefixList.add(new PrefixWithNode(prefix,node));
        }
        // Longer prefixes sort first, and equal lengths sort alphabetically. For example, "7",
        // "79" and "78" sort to "78", "79", "7", so "7912" meets "79" before "7".
        Collections.sort(prefixList, new Comparator<PrefixWithNode>() {
            @Override
            public int compare(PrefixWithNode prefixWithNode, PrefixWithNode prefixWithNode2) {
                if (prefixWithNode.prefix.length() > prefixWithNode2.prefix.length())
                    return -1;
                else if (prefixWithNode.prefix.length() < prefixWithNode2.prefix.length())
                    return 1;
                else
                    return prefixWithNode.prefix.compareTo(prefixWithNode2.prefix);
            }
        });
    }

    private void parseXml(Document doc) {
        parseCommonParams(doc);
        parseNodes(doc);
    }

    private void parseNodes(Document doc) {
        NodeList authNodes = doc.getDocumentElement().getElementsByTagName("AuthNode");
        int len = authNodes.getLength();

        for(int i = 0; i < len; i++) {
            Element authNodeElement = (Element) authNodes.item(i);
            AuthNode authNode = AuthNode.parseFromXml(authNodeElement);
            add(authNode);
        }
    }

    /**
     * An absent attribute comes back empty and leaves its flag unchanged. "0" sets the flag to
     * false and any other value sets it to true, so "no" counts as true.
     */
    private void parseCommonParams(Document doc) {
        Element docElement = doc.getDocumentElement();
        String eua = docElement.getAttribute("EnableUnrestrictedAccess");
        String mia = docElement.getAttribute("ManualInputAuthPoint");

        if ((eua != null) && (!eua.isEmpty())) {
            if (eua.equals("0")) {
                enableUnrestrictedAccess = false;
            } else {
                enableUnrestrictedAccess = true;
            }
        }

        if ((mia != null) && (!mia.isEmpty())) {
            if (mia.equals("0")) {
                manualInputAuthPoint = false;
            } else {
                manualInputAuthPoint = true;
            }
        }
    }

    /**
     * Uses an exact, case-sensitive compare, and hidden nodes are included.
     */
    public AuthNode findNodeByName(String name) {
        RtuLog.d("dbg","findNodeByName: ");
        for (AuthNode node : this) {
            RtuLog.d("dbg","findNodeByName (  "+name+" == "+node.getName());
            if (node.getName().equals(name))
                return node;
        }
        return null;
    }

    /**
     * Hidden nodes are skipped, so their text never matches.
     */
    public AuthNode findNodeByText(String text) {
        RtuLog.d("dbg","findNodeByText: ");
        for (AuthNode node : this) {
            if (node.isHidden())
                continue;
            RtuLog.d("dbg","findNodeByText (  "+text+" == "+node.getText());
            if (node.getText().equals(text))
                return node;
        }
        return null;
    }

    /**
     * The first match in the sorted prefixList wins, which means the longest prefix wins. The user
     * name must be strictly longer than the prefix, so "79" alone does not match prefix "79". A
     * hidden node's prefix is passed over, letting a shorter prefix of another node match.
     */
    public AuthNode tryToSelectNodeByPrefix(String userName) {
        RtuLog.d("dbg","try to select by "+userName);
        for (PrefixWithNode prefixWithNode: prefixList) {
            RtuLog.d("dbg","compare: "+userName+" "+ prefixWithNode.prefix);
            if (userName.startsWith(prefixWithNode.prefix) && !prefixWithNode.node.isHidden()
                    && userName.length() > prefixWithNode.prefix.length())
                return prefixWithNode.node;
        }
        return null;
    }

    /**
     * Lists visible node texts in list order, so each position matches the index that
     * tryToSelectNodeByIndex accepts.
     */
    public String[] makeItemList() {
        ArrayList<String> textList = new ArrayList<String>();
        for (AuthNode node : this) {
            if (!node.isHidden()) {
                textList.add(node.getText());
            }
        }
        String [] textArray = new String[textList.size()];
        for (int i=0; i < textList.size(); i++)
            textArray[i] = textList.get(i);
        return textArray;
    }

    // index counts visible nodes only
    public AuthNode tryToSelectNodeByIndex(int i) {
        // For nodes [A visible, B hidden, C visible], index 1 returns C; a negative or too large
        // index returns null.
        int visibleCounter = 0;
        for (AuthNode node : this) {
            if (node.isHidden())
                continue;

            if (visibleCounter == i)
                return node;
            else
                visibleCounter++;
        }
        return null;
    }

    private static class PrefixWithNode {
        public String prefix;
        public AuthNode node;

        public PrefixWithNode(String prefix, AuthNode node) {
            this.prefix = prefix;
            this.node = node;
        }
    }
}
