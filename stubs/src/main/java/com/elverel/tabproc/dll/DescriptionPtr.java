package com.elverel.tabproc.dll;

import java.util.Map;

/**
 * Replacement for the process spawner's parsed task description: its settings by name.
 */
public final class DescriptionPtr {
    private final Map<String, String> m_settings;

    DescriptionPtr(Map<String, String> settings) {
        m_settings = settings;
    }

    String get(String key) {
        return m_settings.get(key);
    }
}
