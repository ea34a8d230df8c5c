package common.parse;

/** Text that does not parse. Unchecked, so callers need not declare it. */
public class ParseException extends RuntimeException {
    /**
     * Carries only a message, with no cause or position.
     */
    public ParseException(String message) {
        super(message);
    }
}
