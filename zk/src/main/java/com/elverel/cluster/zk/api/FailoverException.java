/*
 * Checked exception that carries a RepositoryFailoverFailureCode beside its message.
 */
package com.elverel.cluster.zk.api;

public class FailoverException extends Exception {
    private RepositoryFailoverFailureCode m_code;

    public FailoverException(String message, RepositoryFailoverFailureCode reason) {
        super(message);
        m_code = reason;
    }

    /**
     * Wrapping another throwable keeps only its message, not the cause, and sets the code to
     * UNKNOWN.
     */
    public FailoverException(Throwable e) {
        this(e.getMessage(), RepositoryFailoverFailureCode.UNKNOWN);
    }

    public RepositoryFailoverFailureCode getCode() {
        return m_code;
    }
}
