// Stand-in for the Linphone Java API (org.linphone.core): a SIP account (identity, registrar) of the
// in-process core. Registration is decided by LinphoneCore (no network).
package org.linphone.core;

public class LinphoneProxyConfig {
    LinphoneCore mCore;
    private String mIdentity, mProxy, mRoute;
    private boolean mRegister;
    private int mExpires = 3600;
    LinphoneCore.RegistrationState mState = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean register) {
        mIdentity = identity;
        mProxy = proxy;
        mRoute = route;
        mRegister = register;
    }

    public LinphoneProxyConfig edit() { return this; }

    /** Applies the edits: a config added to a core registers again (or unregisters). */
    public void done() {
        if (mCore != null) mCore.proxyConfigChanged(this);
    }

    public String getIdentity() { return mIdentity; }
    public void setIdentity(String identity) { mIdentity = identity; }
    public String getProxy() { return mProxy; }
    public void setProxy(String proxy) { mProxy = proxy; }
    public String getRoute() { return mRoute; }
    public void setRoute(String route) { mRoute = route; }
    public void enableRegister(boolean register) { mRegister = register; }
    public boolean registerEnabled() { return mRegister; }
    public int getExpires() { return mExpires; }
    public void setExpires(int seconds) { mExpires = seconds; }
    public LinphoneCore.RegistrationState getState() { return mState; }
    public boolean isRegistered() { return mState == LinphoneCore.RegistrationState.RegistrationOk; }

    public String getDomain() {
        LinphoneAddress a = LinphoneAddress.parse(mIdentity);
        return a != null ? a.getDomain() : null;
    }
}
