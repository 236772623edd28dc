package com.elverel.server.status.reporting;

/**
 * Replacement for the product's numeric error code.
 */
public final class ElverelErrorCode {
    private final int m_code;

    public ElverelErrorCode(int code) {
        m_code = code;
    }

    @Override
    public String toString() {
        return Integer.toString(m_code);
    }
}
