/*
 * Exception that carries a numeric error code, kept in the public errorCode field.
 */
package ru.beldavo.rtuprototype.rtuconnection;

public class RtuNetworkErrorException extends RtuApiException {

    private static final long serialVersionUID = 13899617125836243L;

    public int errorCode;

    public RtuNetworkErrorException(int code) {
        this.errorCode = code;
    }
}
