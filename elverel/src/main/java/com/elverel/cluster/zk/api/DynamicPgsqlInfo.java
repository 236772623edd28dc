package com.elverel.cluster.zk.api;

import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.cluster.zk.postgres.MasterNodeValue;
import com.elverel.cluster.zk.postgres.NodeState;
import com.elverel.cluster.zk.utils.ConfigUtils;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.ElverelErrorCode;
import com.elverel.server.status.reporting.ElverelErrorSource;
import com.elverel.server.status.reporting.ElverelRuntimeException;
import com.elverel.server.status.reporting.ElverelStatusCode;
import com.elverel.service.external.services.ExternalPostgresConfiguration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to help retrieve Postgres info from either a config setting or the master node value in zookeeper.
 */
public final class DynamicPgsqlInfo implements IMasterNodeRetriever
{
    private static Logger s_logger = LoggerFactory.getLogger(DynamicPgsqlInfo.class);

    /**
     * Get the IMasterNodeValue from zookeeper, or return config
     * info from pgsql.host, pgsql.port if this info is missing from zookeeper.
     *
     * @param configSettings Dictionary of config settings.
     * @return IMasterNodeValue containing the current master Postgres node.
     */
    public IMasterNodeValue getPgsqlMasterWithConfigFallback(Map<String, Object> configSettings) throws InterruptedException
    {
        // Host and port are read before the branch because the config row is the answer whenever
        // ZooKeeper is skipped or has no master.
        String host = ConfigUtils.getString(configSettings, "pgsql.host");
        Integer port = ConfigUtils.getInteger(configSettings, "pgsql.port");

        // If we should not read from zookeeper, or if zk is not set up, fall back to config row
        if (!shouldReadMasterInfoFromConfig(configSettings))
        {
            // This makes a single attempt with no retry. Any failure other than interruption comes
            // back as an empty Optional, so a ZooKeeper outage falls through to the config row.
            Optional<IMasterNodeValue> masterNodeValueFromZk = getMasterNodeFromZookeeper(configSettings);
            if (masterNodeValueFromZk.isPresent())
            {
                return masterNodeValueFromZk.get();
            }
            else
            {
                s_logger.info("Unable to retrieve connection info from zookeeper. Falling back to config.");
            }
        }

        // Fallback to the info from config
        return MasterNodeValue.create(host, port, NodeState.AVAILABLE);
    }

    /**
     * If zookeeper knows what the current master Postgres node value is, return that info.
     * Otherwise, retry with backoff until the master value is found, or until timeout is reached.
     *
     * @param configSettings Dictionary of config settings.
     * @return IMasterNodeValue containing the current master Postgres node.
     */
    public IMasterNodeValue getPgsqlMasterFromZookeeper(Map<String, Object> configSettings) throws InterruptedException
    {
        String host = ConfigUtils.getString(configSettings, "pgsql.host");
        Integer port = ConfigUtils.getInteger(configSettings, "pgsql.port");

        // If we should not read from zookeeper, or if zk is not set up, fall back to config row
        if (!shouldReadMasterInfoFromConfig(configSettings))
        {
            // This bounds the total time spent retrying, not the time of each attempt.
            final int timeoutMins = ConfigUtils.getInteger(configSettings, "tabadmincontroller.discover_master_timeout.minutes");

            // Retries are driven by the result, not by exceptions, because
            // getMasterNodeFromZookeeper turns failures into an empty Optional. The delay starts
            // at 1 second and doubles up to 10: 1, 2, 4, 8, 10, 10... until timeoutMins minutes
            // have passed.
            RetryPolicy retryPolicy = new RetryPolicy()
                    .retryIf(result -> ((Optional<IMasterNodeValue>) result).isPresent() == false)
                    .withMaxDuration(timeoutMins, TimeUnit.MINUTES)
                    .withBackoff(1, 10, TimeUnit.SECONDS);

            Optional<IMasterNodeValue> masterNodeValueFromZk = Failsafe.with(retryPolicy)
                    .onSuccess(o -> s_logger.debug("Successfully retrieved master node from zookeeper: " + o))
                    .onFailedAttempt((result, t) -> {
                        s_logger.debug("Failed to retrieve master node from zookeeper. Will retry.");
                    })
                    .get(()->getMasterNodeFromZookeeper(configSettings));

            // An empty value here means the whole time budget ran out without ZooKeeper reporting
            // a master.
            if (masterNodeValueFromZk.isPresent())
            {
                return masterNodeValueFromZk.get();
            }
            else
            {
                throw new ElverelRuntimeException("Failed to get master node from zk. Max retries exceeded.",
                        new ServerStatusInfo(new ElverelErrorCode(-637102821), ElverelErrorSource.NeedsClassification, ElverelStatusCode.UNKNOWN));
            }
        }

        // Fallback to the info from the config row
        return MasterNodeValue.create(host, port, NodeState.AVAILABLE);
    }

    /**
     * Get Postgres master node info from zookeeper. Return empty Optional if this information is
     * inaccessible.
     */
    private Optional<IMasterNodeValue> getMasterNodeFromZookeeper(Map<String, Object> configSettings) throws InterruptedException
    {
        try
        {
            s_logger.debug("Using repository connection information from cluster controller's zk node.");
            MasterNodeValue masterNode = getCurrentMasterNode(configSettings);
            if (masterNode != null)
            {
                s_logger.debug("Master node from cluster controller's zk node is " + masterNode.getHost() + " port " + masterNode.getPort());
                return Optional.of(masterNode);
            }
            else
            {
                s_logger.debug("Master repository not set in Zookeeper");
            }
        }
        catch (InterruptedException ie)
        {
            // Log the interruption and rethrow it rather than treating it as a missing master.
            s_logger.warn("Thread interrupted while getting Postgres master.");
            // Interruption is rethrown so it is not taken as a missing master. Otherwise it would
            // lead to a retry or a silent config fallback. The new exception carries no message or
            // cause.
            throw new InterruptedException();
        }
        catch (Exception e)
        {
            // Connection, authentication and read failures are all treated as "no master known"
            // and yield an empty Optional.
            s_logger.info("Failed to get repository connection information from cluster controller's zk node.", e);
        }

        return Optional.empty();
    }

    /**
     * Determine whether we should read master info from the config row
     * @param configSettings dictionary of config settings
     * @return true if we should read from config, else false
     */
    private boolean shouldReadMasterInfoFromConfig(Map<String, Object> configSettings)
    {
        // The checks run in order: external Postgres, then HA disabled, then standalone. ZooKeeper
        // is consulted only when HA is enabled and neither of the others applies.
        if (ExternalPostgresConfiguration.configurationEnablesExternalPgsql(configSettings))
        {
            s_logger.debug("External Postgres is enabled. Using repository connection information from config.");
            return true;
        }
        if (!ConfigUtils.getBoolean(configSettings, "ha2.enabled"))
        {
            s_logger.debug("HA is disabled. Using repository connection information from config.");
            return true;
        }
        if (ConfigUtils.getBoolean(configSettings, "mode.standalone.enabled"))
        {
            s_logger.debug("Standalone mode detected. Using repository connection information from config.");
            return true;
        }

        s_logger.debug("HA is enabled, getting repository connection information from zk.");
        return false;
    }


    /**
     * This method is a helper for getMasterNodeFromZookeeper.
     *
     * @param config Map containing zookeeper connection information.
     *
     * @return The current master Postgres node info in Zookeeper, or null if it can't be found.
     */
    private MasterNodeValue getCurrentMasterNode(Map<String, Object> config) throws Exception
    {
        // Each call opens and closes its own ZooKeeper connection, so every retry attempt
        // reconnects.
        return TabadminAPI.getCurrentMasterNode(ZooKeeperParams.create(config));
    }
}
