/*
 * Watches the children of the cluster nodes path and reports each controller node that appears or
 * disappears as an UP or DOWN notification to the sink. run() opens its own Curator client and a
 * PathChildrenCache on that path, with this object as the listener. childEvent() sends added
 * children to processNewNode() and removed children to processDeletedNode(). A node counts as
 * primary when it is first in the configured host list and as a worker otherwise, which picks the
 * notification label. close() shuts down the cache and client that run() opened.
 */
package com.elverel.cluster.controller;

import com.elverel.cluster.notification.INotification;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.notification.SimpleNotification;
import com.elverel.cluster.notification.Status;
import com.elverel.cluster.status.StatusServiceConfig;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;

import java.util.Date;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ControllerListener implements ILeaderRunnable, PathChildrenCacheListener
{
    private ZKConnectionBuilder m_zkConnBuilder;
    private INotificationSink m_sink;
    private ILocStrings m_strings;
    private CuratorFramework m_client;
    private PathChildrenCache m_pcCache;
    private String m_clusterNodesPath;
    private List<String> m_allNodes;
    private int m_statusPort;
    /**
     * Localized labels read once in the constructor; each notification gets one of them as its
     * first argument, chosen by isPrimary().
     */
    public final String CLUSTER_CONTROLLER_PRIMARY;
    public final String CLUSTER_CONTROLLER_WORKER;

    private static Logger s_logger = Logger.getLogger(ControllerListener.class);

    @Autowired
    public ControllerListener(ZKConnectionBuilder zkConnBuilder,
                              INotificationSink sink,
                              IApp app,
                              StatusServiceConfig statusServiceConfig,
                              ILocStrings strings)
    {
        // The nodes path is always the Controller default here, while the host list and status
        // port come from configuration.
        this(zkConnBuilder, sink, Controller.DEFAULT_CLUSTER_NODES_PATH, ConfigUtils.getAllHosts(app), statusServiceConfig.getPort(), strings);
    }

    public ControllerListener(ZKConnectionBuilder zkConnBuilder, INotificationSink sink, String clusterNodesPath, List<String> allNodes, ILocStrings strings)
    {
        // Falls back to the default status service port.
        this(zkConnBuilder, sink, clusterNodesPath, allNodes, StatusServiceConfig.DEFAULT_PORT, strings);
    }

    public ControllerListener(ZKConnectionBuilder zkConnBuilder, INotificationSink sink, String clusterNodesPath, List<String> allNodes, int statusPort, ILocStrings strings)
    {
        m_zkConnBuilder = zkConnBuilder;
        m_sink = sink;
        m_clusterNodesPath = clusterNodesPath;
        m_allNodes = allNodes;
        m_statusPort = statusPort;
        m_strings = strings;
        CLUSTER_CONTROLLER_PRIMARY = m_strings.getString("clustercontroller.primary");
        CLUSTER_CONTROLLER_WORKER = m_strings.getString("clustercontroller.worker");
    }

    @Override
    public void run()
    {
        s_logger.debug("Starting ControllerListener");
        // A client of its own, opened with the builder's default session timeout; close() closes
        // it.
        m_client = m_zkConnBuilder.openConnection();
        // Node data is not cached because only child paths are used.
        m_pcCache = new PathChildrenCache(m_client, m_clusterNodesPath, false);
        // The listener is added before start() so the events for children that already exist are
        // not missed.
        m_pcCache.getListenable().addListener(this);
        try
        {
            m_pcCache.start();
        }
        catch(Exception ex)
        {
            // A failed start is only logged, so no events arrive but the client stays open until
            // close().
            s_logger.error("Exception from path children cache", ex);
        }
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception
    {
        String nodeName = null;
        if (event != null && event.getData() != null)
        {
            final String nodePath = event.getData().getPath();
            // The node name is the last path segment, e.g. /clustercontroller/nodes/w1 gives w1.
            nodeName = nodePath.substring(nodePath.lastIndexOf("/") + 1);
        }
        // Events without child data, such as connection state changes, are dropped.
        if (nodeName == null)
        {
            return;
        }
        switch (event.getType()) {
            case CHILD_ADDED:
                processNewNode(nodeName);
                break;
            case CHILD_REMOVED:
                processDeletedNode(nodeName);
                break;
            // Updated children and all other event types are ignored.
            default:
                break;
        }
    }

    /**
     * Only the host at index 0 is primary. A name later in the list, a name missing from it (index
     * -1) or any name checked against a null list is a worker. With hosts [a, b], a is primary and
     * b is a worker.
     */
    boolean isPrimary(final String nodeName)
    {
        if (m_allNodes != null)
            return m_allNodes.indexOf(nodeName) == 0;
        else
            return false;
    }

    protected void processNewNode(final String nodeName)
    {
        s_logger.debug("Cluster controller UP on " + nodeName);

        // Carries the label, node name, status port, current time in milliseconds and the
        // localized UP text.
        INotification n = new SimpleNotification(isPrimary(nodeName) ? CLUSTER_CONTROLLER_PRIMARY : CLUSTER_CONTROLLER_WORKER,
                                                 nodeName,
                                                 m_statusPort,
                                                 (new Date()).getTime(),
                                                 Status.UP.getLocalizedText(m_strings),
                                                 null);
        m_sink.receive(n);
    }

    protected void processDeletedNode(final String nodeName)
    {
        s_logger.debug("Cluster controller DOWN on " + nodeName);

        INotification n = new SimpleNotification(isPrimary(nodeName) ? CLUSTER_CONTROLLER_PRIMARY : CLUSTER_CONTROLLER_WORKER,
                                                 nodeName,
                                                 m_statusPort,
                                                 (new Date()).getTime(),
                                                 Status.DOWN.getLocalizedText(m_strings),
                                                 null);
        m_sink.receive(n);
    }

    @Override
    public void close() throws Exception
    {
        // The null checks let close() run even when run() was never called.
        if (m_pcCache != null)
            m_pcCache.close();
        if (m_client != null)
            m_client.close();
    }
}
