/*
 * Signals a rejected tag name, with or without a reason.
 */
package org.welbevik.exceptions;

public class IllegalTagNameException extends WelbevikException {
    private static final long serialVersionUID = 5326207463518820994L;

    public IllegalTagNameException(String message) {
        super(message);
    }

    public IllegalTagNameException(String tagName, String reason) {
        // Tag a b with reason blank gives "Illegal tag name [a b]: blank"; a null or empty reason
        // drops the colon part.
        super("Illegal tag name [" + tagName + "]" + (reason == null || reason.isEmpty() ? "" : ": " + reason));
    }
}
