package com.elverel.domain.admin;

/**
 * Replacement for the product's monitored resource types.
 */
public enum ResourceType {
    DISK(0, "disk");

    private final int m_value;
    private final String m_strId;

    ResourceType(int value, String strId) {
        m_value = value;
        m_strId = strId;
    }

    public int getValue() {
        return m_value;
    }

    public String getStrId() {
        return m_strId;
    }
}
