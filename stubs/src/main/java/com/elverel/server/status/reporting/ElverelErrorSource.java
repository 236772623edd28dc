package com.elverel.server.status.reporting;

/**
 * Replacement for the product's error sources.
 */
public enum ElverelErrorSource {
    NeedsClassification
}
