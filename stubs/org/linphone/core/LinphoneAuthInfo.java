// Stand-in for the Linphone Java API (org.linphone.core): SIP credentials kept by the in-process core.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String mUsername;
    private final String mPassword;
    private final String mRealm;

    LinphoneAuthInfo(String username, String password, String realm) {
        mUsername = username;
        mPassword = password;
        mRealm = realm;
    }

    public String getUsername() { return mUsername; }
    public String getPassword() { return mPassword; }
    public String getRealm() { return mRealm; }
}
