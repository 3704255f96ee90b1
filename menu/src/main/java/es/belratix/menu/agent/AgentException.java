/*
 * Wraps a failure message with a short code string, read back through code(), so callers can
 * branch on the kind of failure.
 */
package es.belratix.menu.agent;

/** A tool's failure, with the code the bridge is given (BAD_ARGS, BUSY, NOT_IN_WORLD ...). */
public class AgentException extends Exception {

    private final String code;

    public AgentException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
