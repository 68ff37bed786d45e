/*
 * Reports a failed query parse with a ParseFailureType category that callers can read back through
 * getType.
 */
package org.welbevik.query.parser;

import org.welbevik.exceptions.WelbevikException;

public class ParseException extends WelbevikException {
    private static final long serialVersionUID = 4756255508702275442L;

    private ParseFailureType type;

    public enum ParseFailureType {
        EMPTY_INPUT,
        SYNTAX_ERROR,
        UNSUPPORTED_SYNTAX,
        TOO_MANY_CLAUSES
    }

    /**
     * Leaves type unset, so getType returns null for exceptions built with this constructor.
     */
    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(ParseFailureType type, String msg) {
        super(ERROR_CODE.ILLEGAL_QUERY_CODE, "Parse failuere type is " + type + ". Detail message : " + msg);
        this.type = type;
    }

    public ParseFailureType getType() {
        return type;
    }

}
