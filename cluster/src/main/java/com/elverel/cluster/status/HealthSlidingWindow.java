package com.elverel.cluster.status;

/**
 * Tracks the outcome of the last windowSize attempts. A slot holds 1 for a failure and 0 for a
 * success.
 */
public class HealthSlidingWindow
{
    private final int m_windowSize;
    private final int m_window[];
    private int m_index = 0;
    private int m_sum = 0;
    private final Object m_lock = new Object();

    public HealthSlidingWindow(int windowSize)
    {
        if (windowSize < 1)
        {
            throw new IllegalArgumentException("Window size must be at least 1");
        }
        m_windowSize = windowSize;
        m_window = new int[m_windowSize];
    }

    /**
     * Sets the value of the current index to 0 or 1.
     * For success, the value to add is 0.
     * For failure, the value is 1.
     */
    private void addValue(int v)
    {
        synchronized (m_lock)
        {
            if (v != 0 && v != 1)
            {
                throw new IllegalArgumentException("Only 0 or 1 are valid arguments");
            }
            // The old slot's value is taken out of the running sum before it is overwritten, so
            // m_sum always equals the number of failures in the window.
            m_sum = m_sum - m_window[m_index];
            m_sum = m_sum + v;
            m_window[m_index] = v;
            m_index++;
            m_index = m_index % m_window.length;
        }
    }

    /**
     * A single successful attempt is tracked
     */
    public void addSuccess()
    {
        addValue(0);
    }

    /**
     * A single failed attempt is tracked
     */
    public void addFailure()
    {
        addValue(1);
    }

    /**
     * The node is considered healthy if not all the window values have the failure value
     * @return true if not all failed, false otherwise
     */
    public boolean isHealthy()
    {
        synchronized (m_lock)
        {
            // Unhealthy only when every slot is a failure. A new window starts as all successes.
            // For example, with size 3 and three failures the sum is 3, so the node is unhealthy.
            // One later success brings the sum to 2 and it is healthy again.
            return m_sum < m_windowSize;
        }
    }
}
