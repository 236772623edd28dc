/*
 * Keeps the locally configured Postgres master in step with the master node stored in ZooKeeper.
 * run() opens a Curator client and waits up to a minute to connect. It then starts a NodeCache on
 * the master path. The cache's listener reads each new value and, when that value is AVAILABLE and
 * names a different host and port, writes it through IPostgresConfiguration. A failed connect, a
 * setup error, or a SUSPENDED or LOST connection calls restart(), which tears down the cache and
 * client and schedules run() again. The listener and cleanup() share m_asyncLock, so a teardown
 * never interleaves with a master update.
 */
package com.elverel.cluster.postgres;

import com.elverel.cluster.controller.ZKConnectionBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager implements Runnable, Closeable {
    private static Logger s_logger = Logger.getLogger(ConfigurationManager.class);

    private final ZKConnectionBuilder m_zkConnBuilder;
    private final IPostgresConfiguration m_postgresCfg;
    private CuratorFramework m_client;
    private NodeCache m_nodeCache;
    /**
     * Last master written to the configuration. It is seeded from the configuration itself, so an
     * unchanged ZooKeeper value causes no rewrite.
     */
    private MasterNodeValue m_currentMaster;

    private final Object m_asyncLock = new Object();

    @Autowired
    public ConfigurationManager(ZKConnectionBuilder zkConnBuilder,
                                IPostgresConfiguration cfg) {
        m_zkConnBuilder = zkConnBuilder;
        m_postgresCfg = cfg;
        // If this is null, the first AVAILABLE value read from ZooKeeper is always applied.
        m_currentMaster = m_postgresCfg.getCurrentMaster();
    }

    @Override
    @PreDestroy
    public void close() throws IOException {
        cleanup();
    }

    /**
     * Called by the container after construction and again by the scheduler in restart(). Each
     * call opens a fresh client, because cleanup() has already closed and nulled the previous one.
     */
    @Override
    @PostConstruct
    public void run() {
        s_logger.info("Starting ConfigurationManager");

        // Create a ZK client
        m_client = m_zkConnBuilder.openConnection();

        // On successful connection, register the listener
        try {
            // A false return means no connection within one minute. The client is discarded and a
            // new attempt is scheduled rather than retried inline.
            if (!m_client.blockUntilConnected(1, TimeUnit.MINUTES)) {
                s_logger.error("Cannot connect, restarting");
                restart();
                return;
            }

            // Watch the master node for changes
            setMasterNodeListener();
        }
        catch (InterruptedException ie) {
            s_logger.info("Thread interrupted", ie);
            // Restores the interrupt flag for the running thread; no restart is scheduled in this
            // case.
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            s_logger.error("Error waiting for ZooKeeper connection", e);
            try {
                restart();
                return;
            }
            catch (Exception e1) {
                s_logger.fatal("Error restarting", e1);
            }
        }

        // Registered on the client created by this run. SUSPENDED and LOST both lead to a full
        // teardown and a new run one second later.
        m_client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
          @Override
          public void stateChanged(CuratorFramework client, ConnectionState newState) {
            s_logger.info(String.format("State change event: %s", newState));

            try {
              switch (newState) {
                case SUSPENDED:
                  restart();
                  break;
                case LOST:
                  restart();
                  break;
                default:
                  // Do nothing for other events
                  break;
              }
            }
            catch (Exception e) {
              s_logger.error("Cannot process the new state: ", e);
            }
          }
        });

        s_logger.info("ConfigurationManager started up");
    }

    /**
     * Compares only host (case-insensitive) and port. A change of state alone, such as
     * "db1:5432/CONNECTED" to "db1:5432/AVAILABLE", does not rewrite the configuration.
     */
    private void updateCurrentMaster(MasterNodeValue newMaster) {
        // Ignore the update if the current known master is the same
        if ((m_currentMaster == null) ||
            !m_currentMaster.equalsHostPort(newMaster.getHost(), newMaster.getPort())) {

            m_currentMaster = newMaster;
            m_postgresCfg.setCurrentMaster(m_currentMaster);
        }
    }

    private void setMasterNodeListener() throws Exception {
        // The cache watches MasterNodeValue.ZK_POSTGRES_MASTER and calls nodeChanged when that
        // node's cached data changes.
        m_nodeCache = new NodeCache(m_client, MasterNodeValue.ZK_POSTGRES_MASTER);
        m_nodeCache.getListenable().addListener(new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                synchronized (m_asyncLock) {
                    // Reads the node straight from ZooKeeper rather than from the cache. A missing
                    // node yields null and is ignored, as is any value whose state is not
                    // AVAILABLE.
                    MasterNodeValue newMaster = MasterNodeValue.getMasterNodeValue(m_client);
                    if ((newMaster == null) || (newMaster.getState() != NodeState.AVAILABLE)) {
                        return;
                    }

                    updateCurrentMaster(newMaster);
                }
            }
        });
        m_nodeCache.start();
    }

    /**
     * Each resource is closed once and then nulled, so a later call, such as close() after
     * restart(), skips what is already gone.
     */
    private void cleanup() throws IOException {
        s_logger.info("Cleaning up...");

        synchronized (m_asyncLock) {
            if (m_nodeCache != null) {
                m_nodeCache.close();
                m_nodeCache = null;
            }
            if (m_client != null) {
                m_client.close();
                m_client = null;
            }
        }
    }

    private void restart() throws Exception {
        s_logger.info("Restarting...");
        cleanup();
        // Runs run() again on a separate thread after one second instead of calling it
        // recursively. The executor is shut down at once: the scheduled run still takes place, and
        // its thread then ends.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

}
