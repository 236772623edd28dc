package com.elverel.server.status.reporting;

/**
 * Replacement for the product's runtime error with status information.
 */
public class ElverelRuntimeException extends RuntimeException {
    public ElverelRuntimeException(String message, ServerStatusInfo statusInfo) {
        super(message + " [" + statusInfo + "]");
    }
}
