/*
 * Retry template: a subclass supplies execute, a name for logs and a fallback value, and
 * executeWithRetries calls execute up to maxRetries times, sleeping Utils.getRetrySleepTime
 * between attempts.
 */
package org.welbevik.common;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;

public abstract class RetriableAction<T> {

    private static final Log LOG = LogFactory.getLog(RetriableAction.class);

    private int maxRetries;
    /**
     * Retries beyond this count are logged at info; earlier ones are silent.
     */
    private int logDumpThreshold;

    public RetriableAction(int retries, int logDumpThreshold) {
        this.maxRetries = retries;
        this.logDumpThreshold = logDumpThreshold;
    }

    protected abstract String getActionName();

    protected abstract T failureReturn();

    protected abstract T execute() throws IOException;

    /**
     * Returns the first result execute produces, even null. A DoNotRetryIOException ends at once
     * with failureReturn, other IOExceptions are retried, and runtime exceptions propagate. A
     * non-positive maxRetries never calls execute. The sleep also follows the last failed attempt.
     */
    public T executeWithRetries() {
        T result = null;
        int retries = 0;
        while (result == null && retries < maxRetries) {
            try {
                result = execute();
                return result;
            } catch (IOException e) {
                if (e instanceof DoNotRetryIOException) {
                    LOG.error("Execute action " + getActionName() + " failed and could not retry", e);
                    return failureReturn();
                }
                retries++;
                long sleep = Utils.getRetrySleepTime(retries);
                if (retries > logDumpThreshold && LOG.isInfoEnabled()) {
                    LOG.info("Retry to execute " + getActionName() + " after sleep " + sleep +
                            "ms. Already retried " + retries + " times");
                }
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e1) {
                    LOG.warn("Thread was interrupted while execute " + getActionName() +
                            ". Will retry after sleep " + sleep + "ms");
                }
                if (retries == maxRetries) {
                    LOG.error("Execute action " + getActionName() + " failed after " + maxRetries + " retries");
                }
            }
        }
        return failureReturn();
    }
}
