/*
 * Launches the local PostgreSQL primary as a spawned process when the configuration key
 * features.TabadminService enables this component. startMaster finds the machine-local pgsql
 * service, builds its run and stop command lines from the manifest's run action, and starts the
 * process. It then starts the master monitor, records the pid and marks the runner active. Standby
 * start and failover are not supported for this runner and throw UnsupportedOperationException.
 */
package com.elverel.cluster.postgres;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.elverel.cluster.config.ClusterControllerAppEnvironment;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.cluster.util.process.SpawnProcess;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.Services;
import com.elverel.tabadmin.service.state.ServiceState;

import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnAppConfiguration(key = "features.TabadminService")
public class SpawnPostgresServiceRunner extends SpawnPostgresRunner implements IPostgresRunner {
    private static Logger s_logger = Logger.getLogger(SpawnPostgresServiceRunner.class);

    private static final String PGSQL_SERVICE_NAME = "pgsql";

    private ServiceEnvironment m_currentService;
    private ServiceState m_serviceState;

    @Autowired
    public SpawnPostgresServiceRunner(final ClusterControllerAppEnvironment appEnvironment, final ServiceState serviceState) {
        super(appEnvironment.getApp());
        // The current service's directory is used only to locate the sibling pgsql service
        // directory.
        m_currentService = appEnvironment.getServiceEnvironment();
        m_serviceState = serviceState;
    }

    @Override
    public void startMaster() {
        ServiceEnvironment pgsqlService = getPostgresService();
        if (pgsqlService == null) {
            throw new IllegalStateException("Unable to start postgres. Service not found on local machine.");
        }

        String serviceDir = convertWindowsToPosixPath(pgsqlService.getServiceDir().toAbsolutePath().toString());
        String logDir = convertWindowsToPosixPath(pgsqlService.getLogDir().toAbsolutePath().toString());
        String serviceRunCommand = Services.getActionCommandLine(pgsqlService, pgsqlService.getManifest().getActions().getRun());
        // The quoting here is why prepareCommandLine escapes the quotes inside the command. For
        // example, a prepared line `\"C:/pg/run.cmd\" --x` becomes `"\"C:/pg/run.cmd\" --x
        // primary"`.
        String runCommand = String.format("\"%s primary\"", prepareCommandLine(serviceRunCommand));
        String shutdownCommand = String.format("\"%s stop\"", prepareCommandLine(serviceRunCommand));
        s_logger.debug("Building process to launch postgres primary");
        s_logger.debug("ServiceDir: [" + serviceDir + "]");
        s_logger.debug("LogDir: [" + logDir + "]");
        s_logger.debug("Command: [" + runCommand + "]");
        s_logger.debug("Shutdown: [" + shutdownCommand + "]");

        SpawnProcess.ProcessBuilder builder = new SpawnProcess.ProcessBuilder("Tableau Server Database", serviceDir, logDir);
        builder.addParam("command", runCommand);
        builder.addParam("shutdown.mode", "commandline");
        builder.addParam("shutdown.command", shutdownCommand);

        m_procPostgres = builder.createProcess();
        try {
            // If start returns false or throws, stop() runs before the exception is rethrown.
            // Failures in the monitor, pid or state steps below are rethrown without stop().
            if (!m_procPostgres.start())
                throw new RuntimeException("Did not start postgres service.");
        } catch (Exception ex) {
            stop();
            throw Throwables.propagate(ex);
        }
        try {
            startMasterMonitor();
            // The pid comes from the pid file held in the inherited m_pidFile field.
            setPid(ProcessUtils.getPid(m_pidFile));
            setStateActive();
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Splits the line at its last space into command and final argument. Only the command part
     * gets forward slashes and escaped quotes. For example, `"C:\pg\run.cmd" --x` becomes
     * `\"C:/pg/run.cmd\" --x`. A line with no space makes lastIndexOf return -1, and substring
     * then throws StringIndexOutOfBoundsException.
     */
    String prepareCommandLine(String commandLine) {
        String cmd = commandLine.substring(0, commandLine.lastIndexOf(" "));
        String args = commandLine.substring(commandLine.lastIndexOf(" ") + 1);
        cmd = convertWindowsToPosixPath(cmd);
        cmd = cmd.replace("\"", "\\\"");
        return Joiner.on(" ").join(cmd, args);
    }

    private String convertWindowsToPosixPath(String commandLine) {
        return commandLine.replace("\\", "/");
    }

    @Override
    public void startSlave(String masterHost, int masterPort) {
        throw new UnsupportedOperationException("startSlave not implemented for service.");
    }

    @Override
    public void failover() {
        throw new UnsupportedOperationException("failover() not implemented for service.");
    }

    private ServiceEnvironment getPostgresService() {
        // The first machine-local service whose base name matches "pgsql", ignoring case, wins.
        // The method returns null when no service matches, and startMaster turns that into
        // IllegalStateException.
        for (ServiceIdentity serviceId : m_serviceState.getMachineLocalServices()) {
            if (PGSQL_SERVICE_NAME.equalsIgnoreCase(serviceId.getBaseName())) {
                // The pgsql directory is taken as a sibling of the current service's directory and
                // is named by the identity's string form.
                Path pgsqlServiceDir = m_currentService.getServiceDir().getParent().resolve(serviceId.toString());
                return ServiceEnvironment.newEnvironmentFromDirectory(pgsqlServiceDir);
            }
        }
        return null;
    }
}
