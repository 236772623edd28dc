/*
 * Central lookup of cluster configuration: string keys for properties read through IApp, plus
 * static helpers that turn those values into host lists, ports, intervals and flags. The host-list
 * helpers take one of two paths, chosen by the features.TabadminService flag. When it is set they
 * read names and counts from ServiceState; otherwise they split worker.hosts and read per-worker
 * keys built from each host's zero-based position. Single-value getters pass straight through to
 * IApp. Several helpers build on getAllHosts and getThisWorkerId, so both rely on worker.hosts
 * listing workers in the same order as their indexes.
 */
package com.elverel.cluster.util;

import com.google.common.base.Strings;
import com.elverel.core.configuration.IApp;
import com.elverel.core.util.Pair;
import com.elverel.tabadmin.service.state.ServiceState;
import com.elverel.tabadmin.service.state.ServiceState.NameAndCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConfigUtils {

    public static final String WORKER_HOSTS_CFG_STRING = "worker.hosts";
    public static final String WORKER_ID_CFG_STRING = "worker_id";
    public static final String DB_HOST_CFG_STRING = "pgsql.host";
    public static final String DB_PORT_CFG_STRING = "pgsql.port";
    public static final String PREFERRED_DB_HOST_CFG_STRING = "pgsql.preferred_host";
    public static final String HOLDOFF_PERIOD_CFG_STRING = "extract.reaper.holdoff";
    public static final String PGSQL_APP_CFG_STRING = "pgsql.app";
    public static final String PGSQL_PGCTL_CFG_STRING = "pgsql.pgctl";
    public static final String PGSQL_BASEBACKUP_CFG_STRING = "pgsql.basebackup";
    public static final String PGSQL_WORK_DIR_CFG_STRING = "pgsql.work.dir";
    public static final String PGSQL_CONFIG_DIR_CFG_STRING = "pgsql.config.dir";
    public static final String PGSQL_DATA_DIR_CFG_STRING = "pgsql.data.dir";
    public static final String PGSQL_LOG_DIR_CFG_STRING = "pgsql.log.dir";
    public static final String PGSQL_ADMIN_USERNAME_CFG_STRING = "pgsql.adminusername";
    public static final String PGSQL_ADMIN_PASSWORD_CFG_STRING = "pgsql.adminpassword";
    public static final String PGSQL_CONNECTIONS_PROPERTIES = "pgsql.connections.properties";
    public static final String PGSQL_CONNECTIONS_YML = "pgsql.connections.yml";
    public static final String PGSQL_SSL_ENABLED = "pgsql.ssl.enabled";
    public static final String SERVICE_NAME = "service.name";
    public static final String PGSQL_CONNECTION_TIMEOUT = "clustercontroller.pgsql_connection_timeout_ms";
    public static final String PGSQL_CONNECTION_ATTEMPTS = "clustercontroller.pgsql_connection_attempts";
    public static final String ZK_CONNECTION_TIMEOUT = "clustercontroller.zk_connection_timeout_ms";
    public static final String ZK_SESSION_TIMEOUT = "clustercontroller.zk_session_timeout_ms";
    public static final String LEADER_TIMEOUT = "clustercontroller.leader_timeout_ms";
    public static final String PGSQL_FAILOVER = "clustercontroller.pgsql.failover";
    public static final String ZK_DEPLOY_DIR = "zookeeper.deploy.dir";
    public static final String PGSQL0_CFG_STRING = "pgsql0.host";
    public static final String PGSQL1_CFG_STRING = "pgsql1.host";
    public static final String PGSQL_PID_FILE = "pgsql.pid_file";
    public static final String PGSQL_STANDBY_DEFENSIVE_BACKUP = "pgsql.standby_defensive_backup";
    public static final String SMTP_ENABLED = "svcmonitor.notification.smtp.enabled";
    public static final String SERVER = "svcmonitor.notification.smtp.server";
    public static final String FROM_ADDRESS = "svcmonitor.notification.smtp.from_address";
    public static final String TO_ADDRESSES = "svcmonitor.notification.smtp.target_addresses";
    public static final String ACCOUNT = "svcmonitor.notification.smtp.send_account";
    public static final String PASSWORD = "svcmonitor.notification.smtp.password";
    public static final String SMTP_PORT = "svcmonitor.notification.smtp.port";
    public static final String SSL_ENABLED = "svcmonitor.notification.smtp.ssl_enabled";
    public static final String MONITORING_TIME_PERIOD = "monitoring.time_period";
    public static final String MONITORING_INTERVAL = "monitoring.interval";
    public static final String MONITORING_UP_PERCENTAGE = "monitoring.up_percentage";
    public static final String GATEWAY_PUBLIC_PORT = "gateway.public.port";
    /**
     * Format keys like this one take a zero-based worker index, which is that worker's position in
     * worker.hosts; for example index 2 gives worker2.gateway.enabled.
     */
    public static final String WORKER_GATEWAY_ENABLED_FORMAT_STRING = "worker%d.gateway.enabled";
    public static final String DATAENGINE_MONITORING_CONNECTION_TIMEOUT = "monitoring.dataengine.connection_timeout";
    public static final String DATAENGINE_PROCS_WORKER_FORMAT = "worker%d.dataengine.procs";
    public static final String DATAENGINE_PORT_CFG_STRING = "dataengine.port";
    public static final String FILESTORE_STATUS_PORT = "filestore.status.port";
    public static final String FILESTORE_PORT = "filestore.port";
    public static final String FILESTORE_ENABLED = "ha2.filestore.enabled";
    public static final String FILESTORE_ENABLED_WORKER_FORMAT = "worker%d.filestore.enabled";
    /**
     * Private keys in this class are read only through the matching getters below.
     */
    private static final String DEPLOY_DIR = "deploy.dir";
    public static final String STORAGE_MONITORING_RECORD_HISTORY_ENABLED_CFG_STRING =
            "storage.monitoring.record_history_enabled";
    private static final String STORAGE_MONITORING_EMAIL_ENABLED_CFG_STRING =
            "storage.monitoring.email_enabled";
    private static final String STORAGE_MONITORING_EMAIL_INTERVAL_CFG_STRING =
            "storage.monitoring.email_interval_min";
    private static final String STORAGE_MONITORING_CHECK_SPACE_INTERVAL_CFG_STRING =
            "storage.monitoring.check_space_interval_min";
    private static final String STORAGE_MONITORING_WARNING_PERCENT_CFG_STRING =
            "storage.monitoring.warning_percent";
    private static final String STORAGE_MONITORING_CRITICAL_PERCENT_CFG_STRING =
            "storage.monitoring.critical_percent";
    private static final String STORAGE_MONITORING_EMAIL_HELP_LINK =
            "storage.monitoring.email_help_link";

    public static final String STORAGE_SERVER_PORT = "cluster.storage.port";

    public static final String ZOOKEEPER_HOSTS = "coordinationservice.hosts";

    public static final String TABADMIN_SERVICE_FEATURE_FLAG = "features.TabadminService";

    /**
     * Collects the shared database host and the two per-node hosts into a set, so a host named by
     * more than one key appears once and no order is kept. For example, pgsql.host h1, pgsql0.host
     * h1 and no pgsql1.host give {h1}.
     */
    public static Collection<String> getAllDBHosts(final IApp app) {
        final String pgsql0Host = app.getProperties().getProperty(PGSQL0_CFG_STRING, "");
        final String pgsql1Host = app.getProperties().getProperty(PGSQL1_CFG_STRING, "");

        // The set is filled by the initializer block of an anonymous HashSet subclass, which runs
        // the three adds and then the removal.
        final Set<String> dbHosts = new HashSet<String>() {
                                        {
                                            add(app.getString(DB_HOST_CFG_STRING));
                                            add(pgsql0Host);
                                            add(pgsql1Host);
                                            // Runs after all three adds, so an empty value from
                                            // any key is dropped, including the empty default used
                                            // for a missing pgsql0 or pgsql1 host.
                                            remove("");
                                        }
                                    };
        return dbHosts;
    }

    /**
     * @return Pair<String host, Integer port> tuples representing dataengine processes on all the configured workers
     */
    public static List<Pair<String,Integer>> getAllDataengineHosts(IApp app, ServiceState serviceState) throws Exception {
        List<Pair<String,Integer>> dataengines = new ArrayList<Pair<String,Integer>>();
        // Each host's engines take consecutive ports starting from this base, and every host
        // starts from the same base: base 8000 with 3 processes gives 8000, 8001 and 8002 on that
        // host.
        Integer port = app.getInt(ConfigUtils.DATAENGINE_PORT_CFG_STRING);
        // With the flag set, hosts and process counts come from ServiceState. Otherwise they come
        // from worker.hosts, with each host's count read from the worker%d.dataengine.procs key
        // for its position.
        if (app.getBool(TABADMIN_SERVICE_FEATURE_FLAG)) {
            List<NameAndCount> list = serviceState.getDataengines();
            for (NameAndCount nameAndCount : list) {
                String host = nameAndCount.m_name;
                int procs = nameAndCount.m_count;
                for (int j = 0; j < procs; j++) {
                    dataengines.add(new Pair<String, Integer>(host, port + j));
                }
            }

        } else {
            // i is the host's position in worker.hosts and is post-incremented, so the first host
            // reads worker0.dataengine.procs, the second worker1, and so on.
            int i=0;
            for (String host: getAllHosts(app)) {
                int procs = app.getInt(String.format(ConfigUtils.DATAENGINE_PROCS_WORKER_FORMAT, i++));
                for (int j = 0; j < procs; j++) {
                    dataengines.add(new Pair<String, Integer>(host, port + j));
                }
            }
        }
        return dataengines;
    }

    /**
     * The flagged path returns the ServiceState filestore names in list order, keeping repeats.
     * The config path uses a HashSet, so a host listed twice is returned once and order is not
     * kept.
     */
    public static Collection<String> getAllFilestoreHosts(IApp app, ServiceState serviceState) throws Exception {
        if (app.getBool(TABADMIN_SERVICE_FEATURE_FLAG)) {
            List<NameAndCount> list = serviceState.getFilestores();
            return getHosts(list);
        } else {
            Set<String> filestores = new HashSet<String>();
            int i=0;
            for (String host: getAllHosts(app)) {
                // i advances for every host, enabled or not, so each key index stays aligned with
                // the host's position in worker.hosts.
                Boolean enabled = app.getBool(String.format(ConfigUtils.FILESTORE_ENABLED_WORKER_FORMAT, i++));
                if (enabled) {
                    filestores.add(host);
                }
            }
            return filestores;
        }
    }

    /**
     * Unlike the filestore variant, the config path keeps worker.hosts order and repeats, testing
     * each position through isGatewayEnabled.
     */
    public static Collection<String> getAllGatewayHosts(IApp app, ServiceState serviceState) throws Exception {
        if (app.getBool(TABADMIN_SERVICE_FEATURE_FLAG)) {
            List<NameAndCount> list = serviceState.getGateways();
            return getHosts(list);
        } else {
            List<String> hosts = getAllHosts(app);
            Collection<String> gatewayHosts = new ArrayList<String>();
            for (int i = 0; i < hosts.size(); i++) {
                if (isGatewayEnabled(i, app)) {
                    gatewayHosts.add(hosts.get(i));
                }
            }
            return gatewayHosts;
        }
    }

    /**
     * Keeps only each entry's name and ignores its count, so a host appears once per entry
     * whatever its count.
     */
    private static Collection<String> getHosts(List<NameAndCount> list) {
        List<String> hosts = new ArrayList<String>();
        for (NameAndCount nameAndCount : list) {
            hosts.add(nameAndCount.m_name);
        }
        return hosts;
    }

    /**
     * Get the static list of all hosts in the configuration.
     *
     * @param app IApp instance from which to retrieve configuration.
     * @return The list of hosts in the cluster, or an empty list if there are none configured.
     */
    public static List<String> getAllHosts(IApp app) {
        List<String> allHosts = new ArrayList<String>();
        String hosts = app.getString(WORKER_HOSTS_CFG_STRING);
        // A missing or empty worker.hosts yields an empty list rather than a single blank host.
        if (hosts != null && !hosts.isEmpty()) {
            for (String host : hosts.split(",")) {
                // Trimming allows spaces after commas, so h0, h1 gives h0 and h1.
                allHosts.add(host.trim());
            }
        }
        return allHosts;
    }

    /**
     * Returns the host at position worker_id within worker.hosts; for example, hosts h0, h1 with
     * worker_id 1 give h1. Requires worker.hosts to be set and worker_id to be a valid zero-based
     * index, otherwise the split or the array access throws.
     */
    public static String getThisWorkerId(IApp app) {
        final String[] hosts = app.getString(WORKER_HOSTS_CFG_STRING).split(",");
        return hosts[app.getInt(WORKER_ID_CFG_STRING)].trim();
    }

    public static String getPreferredDBMasterHost(IApp app) {
        return app.getString(PREFERRED_DB_HOST_CFG_STRING);
    }

    public static long getHoldoffPeriodMs(IApp app) {
        // The setting is in seconds. Multiplying by the long 1000L makes the product a long, so
        // large settings do not overflow int; for example 30 gives 30000.
        return app.getInt(HOLDOFF_PERIOD_CFG_STRING) * 1000L;
    }

    public static int getLeaderTimeout(IApp app) {
        return app.getInt(LEADER_TIMEOUT);
    }

    /**
     * Compares this worker's host, ignoring case, against pgsql0.host and pgsql1.host, then
     * returns the port key with the matching index. For example, worker H1 matching a pgsql1.host
     * of h1 reads pgsql1.port.
     */
    public static int getThisWorkerPgsqlPort(IApp app) {
        final String[] servers = { PGSQL0_CFG_STRING, PGSQL1_CFG_STRING };
        final String thisWorker = getThisWorkerId(app);
        for (int i = 0; i < servers.length; i++) {
            if (thisWorker.equalsIgnoreCase(app.getString(servers[i]))) {
                return app.getInt(String.format("pgsql%d.port", i));
            }
        }
        // Default to shared Postgres port if cannot find host
        return app.getInt(DB_PORT_CFG_STRING);
    }

    public static boolean isAutomaticFailoverEnabled(IApp app) {
        return app.getBool(PGSQL_FAILOVER);
    }

    public static boolean isStorageMonitoringRecordHistoryEnabled(IApp app) {
        return app.getBool(STORAGE_MONITORING_RECORD_HISTORY_ENABLED_CFG_STRING);
    }

    public static boolean isStorageMonitoringEmailEnabled(IApp app) {
        return app.getBool(STORAGE_MONITORING_EMAIL_ENABLED_CFG_STRING);
    }

    public static int getStorageMonitoringCheckSpaceInterval(IApp app) {
        return app.getInt(STORAGE_MONITORING_CHECK_SPACE_INTERVAL_CFG_STRING);
    }

    public static int getStorageEmailInterval(IApp app) {
        return app.getInt(STORAGE_MONITORING_EMAIL_INTERVAL_CFG_STRING);
    }

    public static double getStorageMonitoringWarningPercent(IApp app) {
        return app.getDouble(STORAGE_MONITORING_WARNING_PERCENT_CFG_STRING);
    }

    public static double getStorageMonitoringCriticalPercent(IApp app) {
        return app.getDouble(STORAGE_MONITORING_CRITICAL_PERCENT_CFG_STRING);
    }

    public static String getStorageMonitoringEmailHelpLink(IApp app) {
        return app.getString(STORAGE_MONITORING_EMAIL_HELP_LINK);
    }

    /**
     * Uses an exact, case-sensitive contains on the set from getAllDBHosts, unlike the
     * case-insensitive match in getThisWorkerPgsqlPort.
     */
    public static boolean isPostgresWorker(IApp app) {
        return getAllDBHosts(app).contains(getThisWorkerId(app));
    }

    public static String getPidFilePath(IApp app){
        return app.getString(PGSQL_PID_FILE);
    }

    /**
     * Builds an http address from the given host and the gateway public port, pointing at the
     * favicon path.
     */
    public static String getWorkerURL(IApp app, String worker) {
        final int port = app.getInt(GATEWAY_PUBLIC_PORT);
        return String.format("http://%s:%d/favicon.ico", worker, port);
    }

    /**
     * workerIndex is the zero-based position in worker.hosts, the same index the loop in
     * getAllGatewayHosts passes.
     */
    public static boolean isGatewayEnabled(final int workerIndex, final IApp app) {
        return app.getBool(String.format(WORKER_GATEWAY_ENABLED_FORMAT_STRING, workerIndex));
    }

    public static String getDeployDir(IApp app) {
        return app.getString(DEPLOY_DIR);
    }

    /**
     * Helper function to parse the delimited message addresses
     *
     * @return the list of message addresses
     */
    public static List<String> getToAddresses(IApp app) {
        // Returns an empty list when the setting is absent or empty. Otherwise semicolons become
        // commas and the whole string is returned as one element, so a;b yields the single entry
        // a,b.
        String val = app.getString(ConfigUtils.TO_ADDRESSES);
        if (Strings.isNullOrEmpty(val)) {
            return Collections.emptyList();
        }

        val = val.replace(';', ',');
        return Collections.singletonList(val);
    }

    public static int getStorageServerPort(IApp app) {
        return app.getInt(STORAGE_SERVER_PORT);
    }

    /**
     * Returns the coordination service host setting exactly as configured, without splitting it
     * into hosts.
     */
    public static String getZooKeeperHosts(IApp app) {
        return app.getString(ConfigUtils.ZOOKEEPER_HOSTS);
    }


}
