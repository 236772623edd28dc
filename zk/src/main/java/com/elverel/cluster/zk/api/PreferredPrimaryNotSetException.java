/*
 * Checked exception with no message or fields; only its type signals the condition.
 */
package com.elverel.cluster.zk.api;

public class PreferredPrimaryNotSetException extends Exception { }
