/*
 * Runs a local PostgreSQL server as a master or as a standby, watches it, and reports its state
 * and heartbeat times. The constructor reads every path, credential and timing setting once.
 * startMaster and startSlave build a spawned process from those settings, start it, then start a
 * monitor thread that polls heartbeat queries over one JDBC connection. startSlave first refreshes
 * a data folder from the master with the backup binary. failover promotes a running standby and
 * swaps in a master monitor. The volatile state, pid and monitor fields are written by these
 * lifecycle calls and read by getStatus and the timestamp getters, which may run on other threads.
 */
package com.elverel.cluster.postgres;

import com.elverel.cluster.status.HealthSlidingWindow;
import com.elverel.cluster.status.PostgresState;
import com.elverel.cluster.status.PostgresStatus;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.cluster.util.process.SpawnProcess;
import com.elverel.core.configuration.IApp;
import com.elverel.core.spring.ConditionalOnAppConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component responsible for managing PostgreSQL instance
 */
@Component
@ConditionalOnAppConfiguration(key = "features.TabadminService", value = "false", matchIfMissing = true)
public class SpawnPostgresRunner implements IPostgresRunner {

    /**
     * Wraps one lazily opened JDBC connection that a monitor reuses across polls until it is
     * closed.
     */
    public interface IPostgresConnection {
        Connection createConnection() throws SQLException;
        Connection waitForConnection(long timeout) throws Exception;
        Connection getConnection();
        void closeConnection() throws SQLException;
    }

    /**
     * Copies the runner's host, port, SSL flag and credentials when constructed, and holds at most
     * one open Connection at a time.
     */
    private class PostgresConnection implements IPostgresConnection {
        private final String m_adminUser;
        private final String m_adminPassword;
        private final String m_host;
        private final int m_port;
        private final boolean m_sslEnabled;

        private Connection m_conn;

        protected PostgresConnection(SpawnPostgresRunner runner) {
            m_host = runner.m_host;
            m_port = runner.m_port;
            m_sslEnabled = runner.m_sslEnabled;
            m_adminUser = runner.m_adminUser;
            m_adminPassword = runner.m_adminPassword;
        }

        public Connection createConnection() throws SQLException {
            // An existing connection is returned as is, so repeated calls from a retry loop or a
            // poll never open a second one.
            if (m_conn == null) {
                // The user and password are URL-encoded, so characters such as '&' stay in them.
                String query = String.format("%suser=%s&password=%s", m_sslEnabled ? "ssl=true&" : "",
                        URLEncoder.encode(m_adminUser, StandardCharsets.UTF_8),
                        URLEncoder.encode(m_adminPassword, StandardCharsets.UTF_8));
                String url = String.format("jdbc:postgresql://%s:%d/workgroup?%s", m_host, m_port, query);
                // If the driver throws here, m_conn stays null, so the next call made by a retry
                // tries to open the connection again.
                m_conn = DriverManager.getConnection(url);
            }
            return m_conn;
        }

        @Override
        public Connection waitForConnection(long timeout) throws Exception {
            // Calls createConnection every CONNECTION_RETRY_DELAY ms until one call succeeds or
            // the timeout has elapsed; it then rethrows the last failure.
            return new ConnectionRetryPolicy(timeout, CONNECTION_RETRY_DELAY).doWithRetry(new Callable<Connection>() {
                @Override
                public Connection call() throws Exception {
                    return createConnection();
                }
            });
        }

        /**
         * Returns null before the first successful createConnection and again after
         * closeConnection.
         */
        public Connection getConnection() {
            return m_conn;
        }

        public void closeConnection() throws SQLException {
            if (m_conn != null) {
                m_conn.close();
                // Clearing the field lets a later createConnection or waitForConnection open a
                // fresh connection.
                m_conn = null;
            }
        }
    }

    /**
     * Passes the backup folder to the superclass, so getDataFolder, deleteDataFolder() and the
     * base consistency check all act on the backup folder; the live data folder changes only in
     * prepareDataFolder, after the backup has passed the check.
     */
    private class DefensiveDataFolderManager extends SimpleDataFolderManager {
        private final String m_finalDataFolder;
        private final String m_backupFolder;

        public DefensiveDataFolderManager(final String dataFolder, final String backupFolder) {
            super(backupFolder);
            m_backupFolder = backupFolder;
            m_finalDataFolder = dataFolder;
        }

        @Override
        public boolean checkDataFolderConsistency() {
            // Adds a check for recovery.conf in the backup folder to the PG_VERSION and
            // pg_hba.conf checks.
            return super.checkDataFolderConsistency()
                   && Paths.get(m_backupFolder, "recovery.conf").toFile().exists();
        }

        @Override
        public boolean prepareDataFolder() {
            try {
                File dataFolder = new File(m_finalDataFolder);
                // The live folder is deleted before the move. If the move then fails, the method
                // returns false and startSlave returns before Postgres is started.
                FileUtils.deleteDirectory(dataFolder);
                FileUtils.moveDirectory(new File(m_backupFolder), dataFolder);
                return true;
            } catch (IOException e) {
                s_logger.error("Cannot replace the the data folder", e);
                return false;
            }
        }
    }

    /**
     * Used when no defensive backup is configured. The backup is written straight into the live
     * data folder, so there is nothing to move afterwards.
     */
    private class SimpleDataFolderManager implements IDataFolderManager {
        private final String m_dataFolder;

        public SimpleDataFolderManager(String dataFolder) {
            m_dataFolder = dataFolder;
        }

        @Override
        public String getDataFolder() {
            return m_dataFolder;
        }

        @Override
        public boolean deleteDataFolder() {
            return deleteDataFolder(m_dataFolder);
        }

        @Override
        public boolean deleteDataFolder(String dataFolder) {
            s_logger.info(String.format("Deleting %s data folder", dataFolder));
            try {
                // Commons IO deleteDirectory returns quietly when the directory does not exist, so
                // a missing folder counts as a successful delete.
                FileUtils.deleteDirectory(new File(dataFolder));
                return true;
            } catch (IOException e) {
                s_logger.fatal("Cannot delete the data folder", e);
                return false;
            }
        }

        @Override
        public boolean checkDataFolderConsistency() {
            s_logger.info(String.format("Checking consistency of %s data folder", m_dataFolder));
            // Treats the folder as usable only if both PG_VERSION and pg_hba.conf exist in it.
            return Paths.get(m_dataFolder, "PG_VERSION").toFile().exists()
                   && Paths.get(m_dataFolder, "pg_hba.conf").toFile().exists();
        }

        @Override
        public boolean prepareDataFolder() {
            // Nothing to do, because the backup already landed in the live data folder.
            return true;
        }
    }

    private interface IDataFolderManager {
        String getDataFolder();
        boolean deleteDataFolder();
        boolean deleteDataFolder(String dataFolder);
        boolean checkDataFolderConsistency();
        boolean prepareDataFolder();
    }

    /**
     * Retries a connection-producing call at a fixed delay until it succeeds or a time budget runs
     * out.
     */
    private static class ConnectionRetryPolicy {
        private final long m_delay;
        private final long m_timeout;

        public ConnectionRetryPolicy(long timeout, long retryDelay) {
            m_timeout = timeout;
            m_delay = retryDelay;
        }

        /**
         * Methods repeatedly tries to establish the connection till timeout is reached.
         */
        public Connection doWithRetry(Callable<Connection> callable) throws Exception {
            Exception lastException = null;
            long start = System.currentTimeMillis();
            long elapsed = 0;
            // Elapsed time is measured only after a failure and the sleep that follows it. A
            // timeout of 3000 ms with the 100 ms delay therefore allows roughly 30 attempts, fewer
            // if each attempt is slow.
            while (elapsed < m_timeout) {
                try {
                    // The first successful call ends the loop, and its value is returned as is,
                    // including null.
                    return callable.call();
                } catch (Exception e) {
                    lastException = e;
                    Thread.sleep(m_delay);
                    elapsed = System.currentTimeMillis() - start;
                }
            }

            throw lastException;
        }
    }

    /**
     * A monitor is started once, polled for timestamps and health from other threads, and stopped
     * once.
     */
    private interface IPostgresMonitor {
        void start() throws Exception;
        Date getLastUpdateTimestamp();
        Date getLastSelectTimestamp();
        void stop() throws Exception;
        boolean isMonitorQueryHealthy();
    }

    /**
     * Runs a background thread that calls executeMonitoringQuery every m_connectionTimeout ms and
     * keeps the latest successful result. Failures feed a failure counter and a sliding health
     * window, which subclasses update through logFailure and resetFailureCount.
     */
    public static abstract class AbstractPostgresMonitor implements IPostgresMonitor, Runnable {
        private final IPostgresConnection m_conn;
        private Thread m_monitorThread;
        /**
         * Read and written only under this object's lock, so the poll in run and the stop flag
         * cannot interleave.
         */
        private boolean m_stopRequested;
        /**
         * Replaced as a whole by each successful poll and read under the lock; it stays null until
         * the first successful poll.
         */
        private Map<MonitoredEvent, Date> m_lastUpdate;
        private int m_failureCount;
        private HealthSlidingWindow m_queryHealthWindow;
        private final int m_connectionTimeout;
        private final int m_connectionAttempts;

        protected AbstractPostgresMonitor(IPostgresConnection conn, int connectionTimeout, int connectionAttempts) {
            m_conn = conn;
            m_connectionTimeout = connectionTimeout;
            m_connectionAttempts = connectionAttempts;

            // The window covers about one minute of polls, because the thread polls once per
            // connection timeout; for example, 60000 / 3000 gives a window of 20 entries.
            long windowSize = 60000L / m_connectionTimeout;
            if (windowSize > Integer.MAX_VALUE || windowSize < 0) {
                throw new IllegalStateException("Unable to convert window size to integer");
            }

            m_queryHealthWindow = new HealthSlidingWindow((int) windowSize);
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Created query health window with size %d", windowSize));
            }

            // Also records one success in the new window before any poll has run.
            resetFailureCount();
        }

        @Override
        public void start() throws Exception {
            // The total budget is attempts times the per-connection timeout; for example, 5
            // attempts of 3000 ms give 15000 ms.
            final long timeout = m_connectionAttempts*m_connectionTimeout;
            // Each attempt waits up to m_connectionTimeout for a connection and then runs one
            // heartbeat query. A null result closes the connection, so the next attempt reconnects
            // instead of reusing a broken one.
            new ConnectionRetryPolicy(timeout, CONNECTION_RETRY_DELAY).doWithRetry(new Callable<Connection>() {
                @Override
                public Connection call() throws Exception {
                    m_conn.waitForConnection(m_connectionTimeout);
                    // run heartbeat test
                    if (executeMonitoringQuery(m_conn.getConnection()) == null) {
                        m_conn.closeConnection();
                        throw new Exception("Cannot get the update timestamp");
                    }
                    return null;
                }
            });

            m_stopRequested = false;
            // The thread is started only after a heartbeat query has succeeded on this connection.
            m_monitorThread = new Thread(this);
            m_monitorThread.start();

            // The heartbeat run above is not stored, because m_lastUpdate is set only by the
            // thread. This second wait therefore blocks until the thread has recorded an update
            // timestamp, or throws once the budget is spent.
            new ConnectionRetryPolicy(timeout, CONNECTION_RETRY_DELAY).doWithRetry(new Callable<Connection>() {
                @Override
                public Connection call() throws Exception {
                    if (getLastUpdateTimestamp() == null) {
                        throw new Exception("Cannot get the update timestamp");
                    }
                    return null;
                }
            });
        }

        @Override
        public synchronized Date getLastUpdateTimestamp() {
            // Returns null until the thread has stored a successful poll.
            return m_lastUpdate == null ? null : m_lastUpdate.get(MonitoredEvent.UPDATE);
        }

        @Override
        public synchronized Date getLastSelectTimestamp() {
            return m_lastUpdate == null ? null : m_lastUpdate.get(MonitoredEvent.SELECT);
        }

        @Override
        public void stop() throws Exception {
            // setStopRequested takes the same lock as the poll in run, so it waits for a query in
            // progress to finish before the connection is closed. The method returns without
            // waiting for the thread to exit.
            setStopRequested();
            m_conn.closeConnection();
        }

        /**
         * Monitor Postgres by running queries against it
         */
        public void run() {
            // The flag is checked again inside the lock because stop may have run between this
            // unlocked check and entering the block.
            while (!isStopRequested()) {
                synchronized (this) {
                    if (!m_stopRequested) {
                        Map<MonitoredEvent, Date> lastUpdate = executeMonitoringQuery(m_conn.getConnection());
                        // A failed poll returns null, so the last good timestamps are kept rather
                        // than cleared.
                        if (lastUpdate != null) {
                            m_lastUpdate = lastUpdate;
                        }
                    }
                }
                try {
                    // The poll interval equals the connection timeout, which is also the basis of
                    // the health window size.
                    Thread.sleep(m_connectionTimeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private synchronized boolean isStopRequested() {
            return m_stopRequested;
        }

        private synchronized void setStopRequested() {
            m_stopRequested = true;
        }

        /**
         * Must return null on any failure, and must call logFailure or resetFailureCount so the
         * health window sees every poll.
         */
        protected abstract Map<MonitoredEvent, Date> executeMonitoringQuery(Connection conn);

        protected enum MonitoredEvent {
            SELECT, UPDATE
        }

        /**
         * Logs the first failure of a run, then one "Still failing" entry for every 100 failures
         * after it; for example, failures 1, 101 and 201 are logged. Every failure is also added
         * to the health window.
         */
        protected void logFailure(String message, Exception e) {
            if (m_failureCount == 0) {
                s_logger.error(message, e);
            } else if (m_failureCount % 100 == 0) {
                s_logger.error(String.format("Still failing: %s", message), e);
            }
            m_failureCount++;
            m_queryHealthWindow.addFailure();
        }

        /**
         * Setting the count to zero makes the next failure be logged again as a first failure.
         */
        protected void resetFailureCount() {
            m_failureCount = 0;
            m_queryHealthWindow.addSuccess();
        }

        @Override
        public boolean isMonitorQueryHealthy() {
            return m_queryHealthWindow.isHealthy();
        }

        protected Timestamp currentTimestamp(Statement stmt) throws SQLException {
            return parseTimestamp(stmt.executeQuery("select current_timestamp"));
        }

        protected Timestamp lastUpdateTimestamp(Statement stmt) throws SQLException {
            // Reads the single heartbeat row with id 1. A missing row gives a null timestamp
            // rather than an exception.
            return parseTimestamp(stmt.executeQuery("select last_update from postgres_heartbeat where id = 1"));
        }

        private Timestamp parseTimestamp(ResultSet rs) throws SQLException {
            Timestamp lastUpdate = null;
            // Only the first column of the first row is read; an empty result yields null.
            if (rs != null && rs.next()) {
                lastUpdate = rs.getTimestamp(1);
            }
            return lastUpdate;
        }
    }

    /**
     * Checks the master by proving it can write: each poll stamps the heartbeat row with the
     * current time and reads it back.
     */
    class MasterPostgresMonitor extends AbstractPostgresMonitor {
        public MasterPostgresMonitor(IPostgresConnection conn, int connectionTimeout, int connectionAttempts) {
            super(conn, connectionTimeout, connectionAttempts);
        }

        @Override
        protected Map<MonitoredEvent, Date> executeMonitoringQuery(Connection conn) {
            Map<MonitoredEvent, Date> result = null;
            // Checks the process before querying. When the process has exited, the poll counts as
            // a failure and the outer runner's process tree is killed.
            if (!isRunning()) {
                logFailure("Postgres postmaster process is not running.",
                        new RuntimeException("Could not detect running postgres."));
                m_procPostgres.killProcessTree();
            } else {
                try {
                    // try-with-resources closes the statement even when one of the queries throws.
                    try (Statement stmt = conn.createStatement()) {
                        result = new HashMap<>();
                        result.put(MonitoredEvent.SELECT, currentTimestamp(stmt));
                        // Doing the update before the read makes the UPDATE timestamp show this
                        // poll's own write, not an older value.
                        stmt.executeUpdate("update postgres_heartbeat set last_update = current_timestamp where id = 1");
                        result.put(MonitoredEvent.UPDATE, lastUpdateTimestamp(stmt));
                        // Success is recorded only after all three statements have passed.
                        resetFailureCount();
                    }
                } catch (SQLException e) {
                    // A partial result is dropped, so the last stored timestamps are kept.
                    result = null;
                    logFailure("Error while executing master monitoring query:", e);
                }
            }
            return result;
        }
    }

    /**
     * A standby only reads: it returns its current time and the heartbeat time last written on the
     * master and carried over by replication.
     */
    class SlavePostgresMonitor extends AbstractPostgresMonitor {
        public SlavePostgresMonitor(IPostgresConnection conn, int connectionTimeout, int connectionAttempts) {
            super(conn, connectionTimeout, connectionAttempts);
        }

        @Override
        protected Map<MonitoredEvent, Date> executeMonitoringQuery(Connection conn) {
            Map<MonitoredEvent, Date> result = null;
            if (!isRunning()) {
                logFailure("Postgres postmaster process is not running.",
                        new RuntimeException("Could not detect running postgres."));
                m_procPostgres.killProcessTree();
            } else {
                try {
                    try (Statement stmt = conn.createStatement()) {
                        result = new HashMap<>();
                        result.put(MonitoredEvent.SELECT, currentTimestamp(stmt));
                        result.put(MonitoredEvent.UPDATE, lastUpdateTimestamp(stmt));
                        resetFailureCount();
                    }
                } catch (SQLException e) {
                    // A partial result is dropped so that the last stored timestamps are kept.
                    result = null;
                    logFailure("Error while executing slave monitoring query:", e);
                }
            }
            return result;
        }
    }

    /** static connection retry delay in ms */
    private static final long CONNECTION_RETRY_DELAY = 100;

    /** Default Postgres connection timeout */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 3000;

    /** Postgres executable */
    private final String m_appPostgres;
    /** Postgres control utility */
    private final String m_appPgctl;

    /** Backup binary */
    private final String m_backupBinary;
    /** Postgres work directory */
    private final String m_workDir;
    /** Postgres config directory */
    private final String m_configDir;
    /** Postgres data folder */
    private final String m_dataFolder;
    /** Postgres backup folder */
    private final String m_backupFolder;
    /** Postgres log directory */
    private final String m_logDir;
    /** Administrative login */
    private final String m_adminUser;
    /** Administrative password */
    private final String m_adminPassword;
    /** Postgres host name */
    private final String m_host;
    /** Postgres port number */
    private final int m_port;
    /** Postgres SSL is enabled */
    private final boolean m_sslEnabled;
    /** PostgreSQL pid file path*/
    protected final String m_pidFile;
    /** Postgres data folder manager */
    private final IDataFolderManager m_dataFolderManager;

    /** PostgreSQL connection timeout */
    private final int m_connectionTimeout;

    /** PostgresSQL number of connection attempts */
    private final int m_connectionAttempts;

    /**
     * Replaced by each start and failover path, nulled by stop, and read by monitor threads
     * through isRunning and killProcessTree.
     */
    protected SpawnProcess m_procPostgres;

    /**
     * Volatile because the status and timestamp getters read it from threads other than the one
     * that starts and stops monitors.
     */
    private volatile IPostgresMonitor m_postgresMonitor;

    private static Logger s_logger = Logger.getLogger(SpawnPostgresRunner.class);

    /**
     * Written by the lifecycle methods and read by getStatus from other threads.
     */
    private volatile PostgresState m_state;
    private volatile int m_pid;

    /**
     * Reads the Postgres configuration
     */
    @Autowired
    public SpawnPostgresRunner(IApp app) {
        m_appPostgres = app.getString("pgsql.app");
        m_appPgctl = app.getString("pgsql.pgctl");
        m_backupBinary = app.getString("pgsql.basebackup");
        m_workDir = app.getString("pgsql.work.dir");
        m_configDir = app.getString("pgsql.config.dir");
        m_dataFolder = app.getString("pgsql.data.dir");
        // The backup folder always sits beside the data folder; for example, /data/pg becomes
        // /data/pg_backup.
        m_backupFolder = m_dataFolder + "_backup";
        m_logDir = app.getString("pgsql.log.dir");
        m_adminUser = app.getString("pgsql.adminusername");
        m_adminPassword = app.getString("pgsql.adminpassword");
        m_connectionTimeout = app.getInt("clustercontroller.pgsql_connection_timeout_ms");
        m_connectionAttempts = app.getInt("clustercontroller.pgsql_connection_attempts");
        // The worker id serves as the host name in log messages and in the JDBC URL of every
        // monitor.
        m_host = ConfigUtils.getThisWorkerId(app);
        m_port = ConfigUtils.getThisWorkerPgsqlPort(app);
        m_sslEnabled = app.getBool("pgsql.ssl.enabled");
        m_pidFile = ConfigUtils.getPidFilePath(app);

        // Chooses whether a standby backup goes into the backup folder and is swapped in
        // afterwards, or goes straight into the live data folder.
        m_dataFolderManager = app.getBool("pgsql.standby_defensive_backup")
                ?   new DefensiveDataFolderManager(m_dataFolder, m_backupFolder)
                :   new SimpleDataFolderManager(m_dataFolder);

        // A pid of -1 together with DOWN marks that no server has been started.
        setPid(-1);
        setStateDown();
    }

    public void startMaster() {
        SpawnProcess.ProcessBuilder builder = new SpawnProcess.ProcessBuilder(
                "Tableau Server Database", m_workDir, m_logDir);

        // Postgres is started with -D pointing at the config directory, while the shutdown command
        // gives pg_ctl the data folder.
        builder.addParamFormat("command", "\"\\\"%s\\\" -D \\\"%s\\\" -p %d \"", m_appPostgres, m_configDir, m_port);
        builder.addParam("shutdown.mode", "commandline");
        builder.addParamFormat("shutdown.command", "\"%s stop -D %s -m fast\"", m_appPgctl, m_dataFolder);

        m_procPostgres = builder.createProcess();

        // start Postgres and its monitor
        try {
            // If the spawn fails, stop clears any partial process and monitor before the failure
            // is rethrown.
            startPostgres();
        } catch (Exception e) {
            stop();
            throw new RuntimeException(e);
        }

        try {
            // Starting the monitor is what confirms that the server accepts connections and
            // heartbeat writes; the pid is read and the state set to ACTIVE only after that.
            startMasterMonitor();
            setPid(ProcessUtils.getPid(m_pidFile));
            setStateActive();
        } catch (Exception e) {
            // an exception might be thrown if Postgres was unable to figure out its own pid file
            s_logger.warn("Monitoring thread for the master instance didn't start. Trying failover...", e);
            // failover throws if the process is not running or the new monitor fails, in which
            // case this method exits before the backup folder cleanup below.
            failover();
        }

        // a backup folder may be left over from a time when this worker ran the slave instance; it is not needed
        // while this worker runs the master instance
        if (!m_dataFolderManager.deleteDataFolder(m_backupFolder)) {
            s_logger.warn(String.format("Unable to delete the stale backup folder %s. This may prevent this worker from "
                                        + "starting a slave Postgres instance, if it becomes necessary.",
                      m_backupFolder));
        }
    }

    private void startPostgres() {
        s_logger.info(String.format("Starting Postgres on %s:%d", m_host, m_port));
        // Only the spawn is checked here; whether the server is ready is left to the monitor start
        // that follows.
        if (!m_procPostgres.start()) {
            s_logger.error(String.format("Failed to start Postgres on %s:%d", m_host, m_port));
            throw new RuntimeException("Didn't start");
        }
    }

    /**
     * Start and monitor slave Postgres instance
     * 1) delete contents of backup data folder
     * 2) take a backup from master postgres instance
     * 3) wait for backup to finish successfully
     * 4) move the backup to production data folder
     * 5) start slave postgres instance
     */
    public void startSlave(String masterHost, int masterPort) {
        // In defensive mode this deletes the backup folder; in simple mode it deletes the live
        // data folder itself.
        if (!m_dataFolderManager.deleteDataFolder()) {
            s_logger.error(String.format("Cannot delete the current content of backup data folder %s. This prevents the "
                                         + "worker from taking a fresh backup from the master postgres instance.",
                                         m_dataFolderManager.getDataFolder()));
            return;
        }

        // On success the state becomes NOT_AVAILABLE_SYNCING. The early returns below leave that
        // state in place, and no server is started.
        SpawnProcess pBackup = backupFromPrimaryInternal(masterHost, masterPort, m_dataFolderManager.getDataFolder());
        if (pBackup == null) {
            // no need to recover the backup folder contents because it was already deleted
            return;
        }

        // The backup's exit status is not read; the folder consistency check below decides whether
        // the backup is usable.
        pBackup.waitForCompletion();
        if (!m_dataFolderManager.checkDataFolderConsistency()) {
            s_logger.error("Backup failed consistency check.");
            return;
        } else {
            s_logger.info("Backup finished successfully.");
        }

        // In defensive mode this swaps the checked backup in for the live data folder.
        if (!m_dataFolderManager.prepareDataFolder()) {
            return;
        }
        s_logger.info(String.format("Data folder %s is ready.", m_dataFolder));

        startSlaveInternal(masterHost, masterPort);
    }

    /**
     * Takes backup from master Postgres instance
     */
    private SpawnProcess backupFromPrimaryInternal(String masterHost, int masterPort, String destFolder) {
        SpawnProcess.ProcessBuilder backupBuilder = new SpawnProcess.ProcessBuilder(
            "Tableau Server Database Replication", m_workDir, m_logDir);

        // With -w the tool never prompts for a password, which is supplied through PGPASSWORD
        // instead; -R writes the recovery settings, and -X s streams WAL during the copy.
        backupBuilder.addParamFormat("command", "\"\\\"%s\\\" -h %s -p %d -D \\\"%s\\\" -U %s -w -R -X s\"",
                                     m_backupBinary, masterHost, masterPort, destFolder, m_adminUser);
        backupBuilder.addParam("shutdown.mode", "commandline");
        // The environment variable is set only for a non-empty password.
        if (m_adminPassword != null && !m_adminPassword.isEmpty()) {
            backupBuilder.addEnvVar("PGPASSWORD", m_adminPassword);
        }

        s_logger.info(String.format("Taking backup from primary Postgres server %s:%d", masterHost, masterPort));

        SpawnProcess pBackup = backupBuilder.createProcess();
        if (!pBackup.start()) {
            s_logger.error("Backup didn't start using this command:");
            // Logs the full task definition so that the failing command line can be checked.
            s_logger.error(backupBuilder.getTaskYml());
            return null;
        }

        // The state switches to syncing only once the backup process has actually started.
        setStateNotAvailableSyncing();
        return pBackup;
    }

    /**
     * Start slave Postgres and monitor it
     */
    private void startSlaveInternal(String masterHost, int masterPort) {
        SpawnProcess.ProcessBuilder builder = new SpawnProcess.ProcessBuilder(
                "Tableau Server Database", m_workDir, m_logDir);

        // hot_standby=on lets the standby answer the read-only heartbeat queries of the slave
        // monitor.
        builder.addParamFormat("command",
                               "\"\\\"%s\\\" -D \\\"%s\\\" -p %d -c hot_standby=on -c max_locks_per_transaction=128\"",
                               m_appPostgres, m_configDir, m_port);

        builder.addParam("shutdown.mode", "commandline");
        builder.addParamFormat("shutdown.command", "\"%s stop -D %s -m fast\"", m_appPgctl, m_dataFolder);

        m_procPostgres = builder.createProcess();

        try {
            // Any failure in the start, the monitor or the pid lookup stops everything and
            // rethrows, so PASSIVE is set only after all three succeed.
            startPostgres();
            startSlaveMonitor();
            setPid(ProcessUtils.getPid(m_pidFile));
            setStatePassive();
        } catch (Exception e) {
            s_logger.error(String.format("Failed to start slave Postgres instance on %s:%d", m_host, m_port), e);
            stop();
            throw new RuntimeException(e);
        }
    }

    /**
     * The monitor is stopped before the process. Otherwise its next poll would find the process
     * gone, log a failure and kill the process tree during shutdown.
     */
    public void stop() {
        s_logger.info(String.format("Stopping Postgres on %s:%d", m_host, m_port));

        if (m_postgresMonitor != null) {
            try {
                m_postgresMonitor.stop();
            } catch (Exception e) {
                s_logger.warn("Exception while stopping the monitoring thread:", e);
            } finally {
                // The monitor is cleared even if stopping it threw, so a later start never reuses
                // it.
                m_postgresMonitor = null;
            }
        }

        setStateDown();

        try {
            if (m_procPostgres != null) {
                m_procPostgres.stop();
                // Clearing the field makes isRunning return false until the next start.
                m_procPostgres = null;
            }
        } catch (Exception ex) {
            // exceptions during clean-up are only logged
            s_logger.warn("Exception from SpawnProcess.stop", ex);
        }
    }

    @Override
    public void failover() {
        // Promotion works on the process this runner started, so a running process is required.
        if (!isRunning()) {
            throw new IllegalStateException("Cannot failover Postgres process when it is not running");
        }

        s_logger.info(String.format("Failing over master Postgres to %s:%d", m_host, m_port));

        SpawnProcess.ProcessBuilder postgres = new SpawnProcess.ProcessBuilder("Tableau Server Database Failover", m_workDir, m_logDir)
                .addParamFormat("command", "\"\\\"%s\\\" promote -D \\\"%s\\\"\"", m_appPgctl, m_dataFolder)
                .addParam("shutdown.mode", "commandline")
                .addParamFormat("shutdown.command", "\"%s stop -D %s -m fast\"", m_appPgctl, m_dataFolder);

        SpawnProcess process = postgres.createProcess();
        // The promote command is run to completion. Whether promotion took effect is judged by
        // whether the master monitor can then write the heartbeat.
        process.start();
        process.waitForCompletion();

        try {
            // Stops the current slave monitor before starting the master monitor on a new
            // connection.
            startMasterMonitor();
            setPid(ProcessUtils.getPid(m_pidFile));
            setStateActive();
        } catch (Exception e) {
            s_logger.error(String.format("Failed to fail over master Postgres instance to %s:%d", m_host, m_port), e);
            stop();
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isRunning() {
        // False both before any start and after stop, because stop nulls the process.
        return m_procPostgres != null && m_procPostgres.isRunning();
    }

    @Override
    public Date getHeartbeatTimestamp() {
        // Read once, as stop() may clear the field meanwhile.
        IPostgresMonitor monitor = m_postgresMonitor;
        if (monitor != null) {
            return monitor.getLastUpdateTimestamp();
        } else {
            return null;
        }
    }

    @Override
    public Date getLastReadTimestamp() {
        // Read once, as stop() may clear the field meanwhile.
        IPostgresMonitor monitor = m_postgresMonitor;
        if (monitor != null) {
            return monitor.getLastSelectTimestamp();
        } else {
            return null;
        }
    }

    protected void startMasterMonitor() throws Exception {
        // Stopping any current monitor first keeps at most one monitor thread per runner.
        stopMonitor();
        s_logger.info(String.format("Starting the monitoring thread for master Postgres instance on %s:%d", m_host, m_port));
        // Each monitor gets its own new connection holder, so closing the old monitor's connection
        // does not affect the new one.
        m_postgresMonitor = new MasterPostgresMonitor(new PostgresConnection(this), m_connectionTimeout, m_connectionAttempts);
        m_postgresMonitor.start();
    }

    private void startSlaveMonitor() throws Exception {
        stopMonitor();
        s_logger.info(String.format("Starting the monitoring thread for slave Postgres instance on %s:%d", m_host, m_port));
        m_postgresMonitor = new SlavePostgresMonitor(new PostgresConnection(this), m_connectionTimeout, m_connectionAttempts);
        m_postgresMonitor.start();
    }

    /**
     * A monitor that fails to stop throws here, and the field is then left set.
     */
    private void stopMonitor() throws Exception {
        if (m_postgresMonitor != null) {
            s_logger.info(String.format("Stopping the monitoring thread for Postgres instance on %s:%d", m_host, m_port));
            m_postgresMonitor.stop();
            m_postgresMonitor = null;
        }
    }

    public PostgresStatus getStatus() {
        // The volatile state and monitor are read once, so the check and the returned value use
        // the same state.
        PostgresState state = m_state;
        IPostgresMonitor monitor = m_postgresMonitor;

        // ACTIVE or PASSIVE is reported as DOWN while the health window is unhealthy; every other
        // state is passed through unchanged.
        if ((PostgresState.ACTIVE.equals(state) || PostgresState.PASSIVE.equals(state))
            && monitor != null && !monitor.isMonitorQueryHealthy()) {
            state = PostgresState.DOWN;
        }

        // m_pid is read separately, so it may come from a slightly different moment than the
        // state.
        return new PostgresStatus(state, m_pid);
    }

    protected void setStateActive() {
        m_state = PostgresState.ACTIVE;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Set Postgres state to Active");
        }
    }

    protected void setStateDown() {
        m_state = PostgresState.DOWN;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Set Postgres state to Down");
        }
    }

    private void setStateNotAvailableSyncing() {
        m_state = PostgresState.NOT_AVAILABLE_SYNCING;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Set Postgres state to Not Available Syncing");
        }
    }

    private void setStatePassive() {
        m_state = PostgresState.PASSIVE;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Set Postgres state to Passive");
        }
    }

    /**
     * -1 marks that no pid is known.
     */
    protected void setPid(int pid) {
        m_pid = pid;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Set Postgres process id to " + pid);
        }
    }
}
