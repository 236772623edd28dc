/*
 * Holds a fixed PostgresState and process id that never change after construction, e.g. ACTIVE
 * with 4321 prints "PostgresStatus[state=ACTIVE, pid=4321]".
 */
package com.elverel.cluster.status;

/**
 * State and process id of the local PostgreSQL.
 */
public final class PostgresStatus
{
    private final PostgresState m_state;
    private final int m_pid;

    /**
     * Neither value is checked, so a null state is kept and prints as "null".
     */
    public PostgresStatus(PostgresState state, int pid)
    {
        m_state = state;
        m_pid = pid;
    }

    public PostgresState getState()
    {
        return m_state;
    }

    public int getPid()
    {
        return m_pid;
    }

    @Override
    public String toString()
    {
        return String.format("PostgresStatus[state=%s, pid=%d]", m_state, m_pid);
    }
}
