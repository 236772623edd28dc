package com.elverel.core.configuration;

import java.util.Properties;

/**
 * Replacement for the product's settings interface: typed reads of the node's settings.
 */
public interface IApp {
    /** The value, or null when the key is missing. */
    String getString(String key);

    /** Throws when the key is missing or not a number. */
    int getInt(String key);

    long getLong(String key);

    double getDouble(String key);

    /** False when the key is missing. */
    boolean getBool(String key);

    Properties getProperties();
}
