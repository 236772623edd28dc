package com.elverel.service.external.services;

import java.util.Map;

/**
 * Replacement for the product's external repository check: the repository is an external
 * PostgreSQL when the setting pgsql.external.enabled is true.
 */
public final class ExternalPostgresConfiguration {
    public static final String EXTERNAL_PGSQL_ENABLED = "pgsql.external.enabled";

    private ExternalPostgresConfiguration() {
    }

    public static boolean configurationEnablesExternalPgsql(Map<String, Object> config) {
        return Boolean.parseBoolean(String.valueOf(config.get(EXTERNAL_PGSQL_ENABLED)));
    }
}
