/*
 * Exception raised when a server response cannot be parsed. It keeps the raw response along with a
 * reason.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Server's response can't be parsed 
 *
 */
public class RtuParserErrorException extends RtuApiException {

    private static final long serialVersionUID = -6051486526128148581L;
            
    public String response;
    public String reason;

    /**
     * Logs the response and uses a default reason; the two-argument constructor below does not
     * log.
     */
    public RtuParserErrorException(String response) {
        RtuLog.e("parser error exception with response " + response);
        this.response = response;
        this.reason = "Can't parse this";
    }

    public RtuParserErrorException(String response, String reason) {
        this.response = response;
        this.reason = reason;
    }
}
