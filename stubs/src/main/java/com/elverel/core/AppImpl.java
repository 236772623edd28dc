package com.elverel.core;

import com.elverel.core.configuration.IApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Replacement for the product's settings: a Java properties file named by the system property
 * app.config.
 */
public class AppImpl implements IApp {
    public static final String CONFIG_PROPERTY = "app.config";

    private final Properties m_properties = new Properties();

    public AppImpl() {
        String file = System.getProperty(CONFIG_PROPERTY);
        if (file == null) {
            throw new IllegalStateException("The system property " + CONFIG_PROPERTY + " must name the settings file");
        }
        try (InputStream in = new FileInputStream(file)) {
            m_properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read settings file " + file, e);
        }
    }

    @Override
    public String getString(String key) {
        String value = m_properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    @Override
    public int getInt(String key) {
        return Integer.parseInt(required(key));
    }

    @Override
    public long getLong(String key) {
        return Long.parseLong(required(key));
    }

    @Override
    public double getDouble(String key) {
        return Double.parseDouble(required(key));
    }

    @Override
    public boolean getBool(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public Properties getProperties() {
        return m_properties;
    }

    private String required(String key) {
        String value = getString(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing setting " + key);
        }
        return value;
    }
}
