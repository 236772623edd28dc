package com.elverel.core;

import com.elverel.core.configuration.IApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Replacement for the product's settings: a Java properties file named by the system property
 * app.config, read again whenever it changes, so that settings read at each use follow edits.
 */
public class AppImpl implements IApp {
    public static final String CONFIG_PROPERTY = "app.config";

    private final File m_file;
    private Properties m_properties;
    private long m_lastModified;

    public AppImpl() {
        String file = System.getProperty(CONFIG_PROPERTY);
        if (file == null) {
            throw new IllegalStateException("The system property " + CONFIG_PROPERTY + " must name the settings file");
        }
        m_file = new File(file);
        getProperties();
    }

    @Override
    public String getString(String key) {
        String value = getProperties().getProperty(key);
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
    public synchronized Properties getProperties() {
        long lastModified = m_file.lastModified();
        if (m_properties == null || lastModified != m_lastModified) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(m_file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read settings file " + m_file, e);
            }
            m_properties = properties;
            m_lastModified = lastModified;
        }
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
