package com.elverel.server.status.reporting;

/**
 * Replacement for the product's status information carried by its runtime errors.
 */
public final class ServerStatusInfo {
    private final ElverelErrorCode m_errorCode;
    private final ElverelErrorSource m_errorSource;
    private final ElverelStatusCode m_statusCode;

    public ServerStatusInfo(ElverelErrorCode errorCode, ElverelErrorSource errorSource, ElverelStatusCode statusCode) {
        m_errorCode = errorCode;
        m_errorSource = errorSource;
        m_statusCode = statusCode;
    }

    @Override
    public String toString() {
        return String.format("error %s (%s, %s)", m_errorCode, m_errorSource, m_statusCode);
    }
}
