package com.elverel.server.status.reporting;

/**
 * Replacement for the product's runtime error with status information.
 */
public class ElverelRuntimeException extends RuntimeException {
    private final ServerStatusInfo m_statusInfo;

    public ElverelRuntimeException(String message, ServerStatusInfo statusInfo) {
        super(message + " [" + statusInfo + "]");
        m_statusInfo = statusInfo;
    }

    public ServerStatusInfo getStatusInfo() {
        return m_statusInfo;
    }
}
