package ru.beldavo.rtuprototype.rtuconnection;

/**
 * The server refused the request as a whole (Root/Errors/error), for example a failed login. The
 * error text is meant for the user.
 */
public class RtuConnectionException extends RtuApiException {

    private static final long serialVersionUID = 4417120934675528126L;

    public String response;
    public String error;
    public int errorCode;

    public RtuConnectionException(String response, String error, int errorCode) {
        super();
        this.response = response;
        this.error = error;
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return errorCode + ": " + error;
    }
}
