// Stand-in for the Linphone Java API (org.linphone.core, app fork): a SIP address
// ["Display Name" <]sip:user@host[:port][;params][>], parsed and printed back the same way.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    private static final Pattern NAMED = Pattern.compile("^\\s*(?:\"([^\"]*)\"|([^\"<]*?))\\s*<([^>]*)>\\s*$");
    private static final Pattern URI = Pattern.compile("^(sips?):(?:([^@\\s<>\"]+)@)?([^:;@\\s<>\"]+)(?::(\\d{1,5}))?(;[^\\s<>\"]*)?$");

    private String mDisplayName;
    private final String mScheme, mUser, mDomain, mPort, mParams;

    private LinphoneAddress(String displayName, Matcher m) {
        mDisplayName = displayName;
        mScheme = m.group(1);
        mUser = m.group(2);
        mDomain = m.group(3);
        mPort = m.group(4);
        mParams = m.group(5);
    }

    /** Returns null when the text is not a SIP address. */
    static LinphoneAddress parse(String text) {
        if (text == null) return null;
        String display = null, uri = text.trim();
        Matcher named = NAMED.matcher(text);
        if (named.matches()) {
            display = named.group(1) != null ? named.group(1) : named.group(2);
            if (display.isEmpty()) display = null;
            uri = named.group(3).trim();
        }
        Matcher m = URI.matcher(uri);
        return m.matches() ? new LinphoneAddress(display, m) : null;
    }

    public String getUserName() { return mUser; }
    /** Fork: the bare user part (the number). */
    public String getClearUserName() { return mUser; }
    public String getDomain() { return mDomain; }
    public int getPort() { return mPort != null ? Integer.parseInt(mPort) : 0; }
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String name) { mDisplayName = name; }

    public String asStringUriOnly() {
        return mScheme + ":" + (mUser != null ? mUser + "@" : "") + mDomain
                + (mPort != null ? ":" + mPort : "") + (mParams != null ? mParams : "");
    }

    public String asString() {
        return mDisplayName != null ? "\"" + mDisplayName + "\" <" + asStringUriOnly() + ">" : asStringUriOnly();
    }

    @Override
    public String toString() {
        return asString();
    }
}
