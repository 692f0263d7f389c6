// Stand-in for the Linphone Java API (org.linphone.core): creates the in-process core and its objects.
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    static String sDebugTag;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) {
        return new LinphoneCore(listener, context);
    }

    /** Parses "sip:user@host:port" (optionally with a display name); throws on anything else. */
    public LinphoneAddress createLinphoneAddress(String uri) throws LinphoneCoreException {
        LinphoneAddress address = LinphoneAddress.parse(uri);
        if (address == null) throw new LinphoneCoreException("Cannot parse address [" + uri + "]");
        return address;
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
        return new LinphoneAuthInfo(username, password, realm);
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        if (LinphoneAddress.parse(proxy) == null && LinphoneAddress.parse("sip:" + proxy) == null) throw new LinphoneCoreException("Bad proxy address [" + proxy + "]");
        return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
    }

    /** With debug on, the core writes each event to android.util.Log under the tag. */
    public void setDebugMode(boolean enable, String tag) {
        sDebugTag = enable ? tag : null;
    }
}
