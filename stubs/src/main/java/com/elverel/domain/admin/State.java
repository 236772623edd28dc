package com.elverel.domain.admin;

/**
 * Replacement for the product's storage states.
 */
public enum State {
    NORMAL(0),
    WARNING(1),
    CRITICAL(2);

    private final int m_value;

    State(int value) {
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    /**
     * CRITICAL at or below the critical percent of free space, WARNING at or below the warning
     * percent, else NORMAL.
     */
    public static State fromPercentFreeSpace(double percentFree, double warningPercent, double criticalPercent) {
        if (percentFree <= criticalPercent) {
            return CRITICAL;
        }
        if (percentFree <= warningPercent) {
            return WARNING;
        }
        return NORMAL;
    }
}
