/*
 * Base exception carrying an optional error code; as a DoNotRetryIOException it tells the HBase
 * client not to retry the failed call.
 */
package org.welbevik.exceptions;

import org.apache.commons.logging.Log;
import org.apache.hadoop.hbase.DoNotRetryIOException;

public class WelbevikException extends DoNotRetryIOException {
    private static final long serialVersionUID = -3920514227306651712L;

    public enum ERROR_CODE {
        ILLEGAL_QUERY_CODE,
        UNKOWN_ERROR_CODE
    }

    /**
     * Null when the message-only constructor was used.
     */
    private ERROR_CODE errorCode;

    public WelbevikException(String message) {
        super(message);
    }

    public WelbevikException(ERROR_CODE errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public WelbevikException(ERROR_CODE errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ERROR_CODE getErrorCode() {
        return errorCode;
    }

    /**
     * Logs the code and message at warn, then throws; it never returns normally.
     */
    public static void throwException(ERROR_CODE errorCode, String message, Log log)
            throws WelbevikException {
        log.warn("[" + errorCode + "] " + message);
        throw new WelbevikException(errorCode, message);
    }
}
