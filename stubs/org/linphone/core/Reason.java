// Stand-in for the Linphone Java API (org.linphone.core): reason given when declining a call.
package org.linphone.core;

public enum Reason {
    None, Declined, Busy
}
