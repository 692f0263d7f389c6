package ru.beldavo.rtuprototype.rtuconnection;

/**
 * The server answered a command with a <result> code and a <reason> text.
 */
public class RtuCommandErrorException extends RtuApiException {

    private static final long serialVersionUID = -2390841760127364021L;

    public String reason;
    public String response;

    public RtuCommandErrorException(String reason, String response) {
        super();
        this.reason = reason;
        this.response = response;
    }

    @Override
    public String getMessage() {
        return reason;
    }
}
