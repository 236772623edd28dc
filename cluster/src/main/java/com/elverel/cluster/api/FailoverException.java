/*
 * Checked failover error; wrapping a Throwable keeps only its message, not its cause.
 */
package com.elverel.cluster.api;

public class FailoverException extends Exception {
    public FailoverException(String msg) {
        super(msg);
    }

    public FailoverException(Throwable e) {
        this(e.getMessage());
    }
}
