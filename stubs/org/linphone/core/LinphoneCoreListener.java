// Stand-in for the Linphone Java API (org.linphone.core): callbacks of the in-process core. They are
// called from LinphoneCore.iterate() only, on the thread that iterates.
package org.linphone.core;

public interface LinphoneCoreListener {
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    default void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state,
                                   String message) {
    }

    default void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }
}
