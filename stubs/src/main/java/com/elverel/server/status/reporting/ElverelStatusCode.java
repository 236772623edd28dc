package com.elverel.server.status.reporting;

/**
 * Replacement for the product's status codes.
 */
public enum ElverelStatusCode {
    UNKNOWN
}
