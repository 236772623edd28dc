package com.elverel.tabadmin.agent.util.configuration;

/**
 * Replacement for the admin agent's settings interface.
 */
public interface IConfiguration {
    String getProperty(String key);
}
