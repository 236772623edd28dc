/*
 * Owns one Curator LeaderSelector: start() builds and starts it for the given path and listener,
 * with autoRequeue so this node rejoins the election each time the listener gives up leadership;
 * stop() closes it, and hasLeadership() reports false until start() has run.
 */
package com.elverel.cluster.controller;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.springframework.stereotype.Component;

@Component
public class LeaderManager
{
    private LeaderSelector m_selector;

    public void start(CuratorFramework client, String leaderNodePath, LeaderSelectorListener listener)
    {
        m_selector = new LeaderSelector(client, leaderNodePath, listener);
        m_selector.autoRequeue();
        m_selector.start();
    }

    public void stop()
    {
        if (m_selector != null)
        {
            m_selector.close();
        }
    }

    public boolean hasLeadership()
    {
        if (m_selector != null)
        {
            return m_selector.hasLeadership();
        }
        return false;
    }
}
