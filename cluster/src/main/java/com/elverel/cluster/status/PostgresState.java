package com.elverel.cluster.status;

/**
 * State of the local PostgreSQL as the runner sees it. The values equal those of the status
 * service's endpoint enum, which it is mapped to by value.
 */
public enum PostgresState
{
    ACTIVE(0),
    PASSIVE(1),
    NOT_AVAILABLE_SYNCING(2),
    DOWN(3),
    STATUS_NOT_AVAILABLE(4);

    private final int m_value;

    PostgresState(int value)
    {
        m_value = value;
    }

    public int getValue()
    {
        return m_value;
    }
}
