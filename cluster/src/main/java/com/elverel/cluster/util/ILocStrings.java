package com.elverel.cluster.util;

/**
 * Helpful in loading of strings from resource bundle.
 */
public interface ILocStrings {
    /**
     * Returns the text for key with args applied as format arguments.
     */
    String getString(final String key, final Object ... args);
}
