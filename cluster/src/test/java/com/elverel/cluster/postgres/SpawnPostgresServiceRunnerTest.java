/*
 * Exercises SpawnPostgresServiceRunner, which starts PostgreSQL through a service's run command,
 * and PostgresServiceStatusHandler, which turns a runner's PostgresStatus into a service status.
 * The first test builds a services directory with a pgsql_0 service whose manifest runs a
 * generated shell script, and registers pgsql in this host's ZooKeeper topology. It then starts
 * the primary and checks its status, pid and heartbeat row. The other tests map every
 * PostgresState through the handler and check how a run command line is rewritten for the spawner.
 */
package com.elverel.cluster.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.PostgresFixture;
import com.elverel.cluster.config.ClusterControllerAppEnvironment;
import com.elverel.cluster.postgres.status.PostgresServiceStatusHandler;
import com.elverel.cluster.status.PostgresState;
import com.elverel.cluster.status.PostgresStatus;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.tabadmin.agent.util.AgentHostInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.service.state.ServiceState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Under the service manager, PostgreSQL runs from its service's run command (J9).
 */
class SpawnPostgresServiceRunnerTest
{
    @TempDir
    Path m_dir;

    @Test
    void thePrimaryRunsFromThePgsqlServicesRunCommand() throws Exception
    {
        PostgresFixture pgsql = new PostgresFixture();
        try (TestingServer zk = new TestingServer())
        {
            Properties settings = pgsql.settings(zk, 0);
            settings.setProperty("features.TabadminService", "true");
            IApp app = ControllerFixture.app(settings, m_dir);
            // The service directories: this controller's, and beside it pgsql_0 with its run command.
            Path services = Files.createDirectories(m_dir.resolve("services"));
            Path pgsqlService = Files.createDirectories(services.resolve("pgsql_0"));
            // The manifest's run entry is bin/control.sh run, a path inside the pgsql_0 directory
            // followed by its argument.
            Files.write(pgsqlService.resolve("service.manifest"), "run=bin/control.sh run\n".getBytes());
            Path control = Files.createDirectories(pgsqlService.resolve("bin")).resolve("control.sh");
            String data = pgsql.m_base.resolve("node0/data").toString();
            // The script runs postgres in the foreground via exec only when its second argument is
            // primary, and otherwise stops the server with pg_ctl in fast mode. So starting the
            // master needs primary as the second argument.
            Files.write(control, String.format("#!/bin/sh%n"
                + "if [ \"$2\" = primary ]; then exec %s -D %s -p %d; fi%n"
                + "exec %s stop -D %s -m fast%n", pgsql.m_base.resolve("bin/postgres"), data, pgsql.m_ports[0],
                pgsql.m_base.resolve("bin/pg_ctl"), data).getBytes());
            // Without the execute bit the script could not be spawned directly.
            control.toFile().setExecutable(true);
            ClusterControllerAppEnvironment environment = new ClusterControllerAppEnvironment(app)
            {
                @Override
                public ServiceEnvironment getServiceEnvironment()
                {
                    // Resolves every service environment under the temporary services directory by
                    // this app's service name.
                    return ServiceEnvironment.newEnvironmentFromDirectory(services.resolve(getServiceName()));
                }
            };
            AgentHostInfoProvider host = new AgentHostInfoProvider();
            try (ZooKeeperConnection connection = new ZooKeeperConnection(environment))
            {
                // The topology path is built from the host name that AgentHostInfoProvider
                // reports, the same host given to the znode layout below.
                connection.getClient().create().creatingParentsIfNeeded().forPath("/topology/" + host.getHostName() + "/pgsql", "1".getBytes());
                SpawnPostgresServiceRunner runner = new SpawnPostgresServiceRunner(environment,
                    new ServiceState(connection, new TabadminZNodeLayout(environment, host)));

                runner.startMaster();

                ServiceStatus status = new PostgresServiceStatusHandler(runner).getStatus();
                assertEquals(ServiceStatusReportedState.ACTIVE, status.getState());
                // The detail data is indented JSON whose pid is a string matching node 0's
                // postmaster.pid.
                assertEquals("{\n  \"pid\" : \"" + ProcessUtils.getPid(data + "/postmaster.pid") + "\"\n}", status.getDetailData());
                // One heartbeat row on node 0 shows the primary started by the script is serving
                // queries.
                assertEquals(1, pgsql.query(0, "select count(*) from postgres_heartbeat"));
                runner.stop();
                assertFalse(runner.isRunning());
            }
        }
        finally
        {
            pgsql.delete();
        }
    }

    /** A runner in the given states, one a call. */
    static final class StatesRunner extends PostgresManagerTest.StaleRunner
    {
        /**
         * Holds every PostgresState in declaration order; each getStatus call removes and returns
         * the first, so a call past the last state would throw IndexOutOfBoundsException.
         */
        final List<PostgresState> m_states = new ArrayList<>(List.of(PostgresState.values()));

        @Override
        public PostgresStatus getStatus()
        {
            // The pid stays 42; only the state changes from call to call.
            return new PostgresStatus(m_states.remove(0), 42);
        }
    }

    @Test
    void eachRunnerStateIsReportedAsAServiceState() throws Exception
    {
        PostgresServiceStatusHandler handler = new PostgresServiceStatusHandler(new StatesRunner());
        List<String> reported = new ArrayList<>();
        // One call per state, so the list is drained exactly.
        for (int i = 0; i < PostgresState.values().length; i++)
        {
            ServiceStatus status = handler.getStatus();
            reported.add(status.getState() + "/" + status.getDetailCode());
        }
        // Each entry is the service state and detail code. For example, the third runner state
        // becomes BUSY with NOT_AVAILABLE_SYNCING, and the last becomes STATUS_UNAVAILABLE with
        // STATUS_NOT_AVAILABLE.
        assertEquals(List.of("ACTIVE/ACTIVE", "PASSIVE/PASSIVE", "BUSY/NOT_AVAILABLE_SYNCING", "DOWN/DOWN",
                             "STATUS_UNAVAILABLE/STATUS_NOT_AVAILABLE"), reported);
    }

    @Test
    void theRunCommandIsQuotedForTheSpawner() throws Exception
    {
        // TestingServer(false) is not started; only its connect string is used to fill the
        // settings.
        Properties settings = ControllerFixture.settings(new TestingServer(false), m_dir);
        IApp app = ControllerFixture.app(settings, m_dir);
        // No ServiceState is passed, as prepareCommandLine does not use one here.
        SpawnPostgresServiceRunner runner = new SpawnPostgresServiceRunner(new ClusterControllerAppEnvironment(app), null);

        // A quoted Windows path gets forward slashes and escaped quotes, while a plain Unix
        // command line comes back unchanged.
        assertEquals("\\\"C:/Program Files/pgsql/run.cmd\\\" run", runner.prepareCommandLine("\"C:\\Program Files\\pgsql\\run.cmd\" run"));
        assertEquals("/srv/pgsql_0/bin/ctl run", runner.prepareCommandLine("/srv/pgsql_0/bin/ctl run"));
    }
}
