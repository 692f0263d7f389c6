// Stand-in for the Linphone Java API (org.linphone.core): the checked error of the in-process core.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
