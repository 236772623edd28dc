/*
 * Wires the cluster controller's Spring context. Injected monitors, processors and controllers are
 * combined into poll runners, IP-whitelisted status processors, the Postgres manager, the file
 * store poller and the Controller. Bean methods here call one another, such as appImpl(),
 * workerIPAddresses() and the poll runners. Because the class is a @Configuration, Spring returns
 * the one shared bean instance for each of those calls rather than building new objects. The
 * Controller receives eight leader runnables, mixing injected controllers with the four poll
 * runners built here. A last group of beans, conditioned on the TabadminService feature key,
 * chains the ZooKeeper connection, the node layout and the service state.
 */
package com.elverel.cluster.config;

import com.elverel.cluster.controller.Controller;
import com.elverel.cluster.controller.ControllerListener;
import com.elverel.cluster.controller.ILeaderRunnable;
import com.elverel.cluster.controller.LeaderManager;
import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.controller.status.ClusterControllerServiceStatusServer;
import com.elverel.cluster.controller.status.ControllerStatusProcessor;
import com.elverel.cluster.filestore.status.FileStoreMonitor;
import com.elverel.cluster.filestore.status.FileStoreMonitorFactory;
import com.elverel.cluster.filestore.status.FileStorePoller;
import com.elverel.cluster.filestore.status.FileStoreStatusProcessor;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.notification.NotificationController;
import com.elverel.cluster.notification.PollRunner;
import com.elverel.cluster.postgres.ConnectionsFile;
import com.elverel.cluster.postgres.IPostgresConfiguration;
import com.elverel.cluster.postgres.IPostgresRunner;
import com.elverel.cluster.postgres.PostgresController;
import com.elverel.cluster.postgres.PostgresManager;
import com.elverel.cluster.postgres.status.PostgresServiceStatusServer;
import com.elverel.cluster.postgres.status.PostgresStatusProcessor;
import com.elverel.cluster.storage.StorageController;
import com.elverel.cluster.storage.StorageServiceProcessor;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.cluster.zookeeper.QuorumTrackingSink;
import com.elverel.core.AppImpl;
import com.elverel.core.configuration.TimeZoneSupportService;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.agent.util.AgentHostInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.service.state.ServiceState;
import com.elverel.tdfs.common.thriftauth.ClientIPWhitelistProcessor;
import com.elverel.tdfs.common.thriftauth.IPUtils;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;
import com.elverel.tdfs.common.zkauth.IZkAuthProvider;

import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.thrift.TProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Main Spring configuration for the cluster controller.
 *
 * Scans the com.elverel.cluster package for components.
 */
@Configuration
@ComponentScan(value={"com.elverel.cluster"})
public class AppConfig {

    // Feature key which indicates the tabadmin service should be running on this cluster.
    static final String TABADMIN_SERVICE_FEATURE_FLAG = "features.TabadminService";

    // Gateway service monitors
    @Resource(name="gatewayMonitors")
    private Collection<IPollableService> m_gatewayMonitors;

    // Dataengine Monitors
    @Resource(name="dataengineMonitors")
    private Collection<IPollableService> m_dataengineMonitors;

    // Filestore Monitors
    @Resource(name="filestoreMonitors")
    private Collection<IPollableService> m_filestoreMonitors;

    // ZK Monitors
    @Resource(name="zkMonitors")
    private Collection<IPollableService> m_zkMonitors;

    // Shared notification sink; three poll runners report to it directly, while the ZooKeeper
    // runner is given a wrapper built around it.
    @Autowired
    private INotificationSink m_sink;

    @Autowired
    private ILocStrings m_strings;

    @Autowired
    private FileStoreMonitorFactory m_fileStoreMonitorFactory;

    @Autowired
    private PostgresStatusProcessor m_postgresStatusProcessor;

    @Autowired
    private FileStoreStatusProcessor m_fileStoreStatusProcessor;

    @Autowired
    private ControllerStatusProcessor m_controllerStatusProcessor;

    @Autowired
    private StorageServiceProcessor m_storageServiceProcessor;

    @Autowired
    private IPostgresRunner m_postgresRunner;

    @Autowired
    private LeaderManager m_leaderManager;

    @Autowired
    private PostgresController m_postgresController;

    @Autowired
    private StorageController m_storageController;

    @Autowired
    private NotificationController m_notificationController;

    // One ZooKeeper connection builder is shared by postgresManager() and the Controller builder.
    @Autowired
    private ZKConnectionBuilder m_zkConnBuilder;

    @Autowired
    private ControllerListener m_controllerListener;

    // Optional: this field stays null when no such bean exists, and controller() then passes null
    // to the builder; the Postgres status server below behaves the same way.
    @Autowired(required=false)
    private ClusterControllerServiceStatusServer m_clusterControllerStatusServer;

    @Autowired(required=false)
    private PostgresServiceStatusServer m_postgresStatusServer;

    // Each of the three plain poll runners pairs the shared sink and app configuration with one
    // injected monitor collection; controller() registers these same bean instances as leader
    // runnables.
    @Bean
    public PollRunner gatewayPollRunner() {
        return new PollRunner(m_sink, appImpl(), m_gatewayMonitors, m_strings);
    }

    @Bean
    public PollRunner dataenginePollRunner() {
        return new PollRunner(m_sink, appImpl(), m_dataengineMonitors, m_strings);
    }

    @Bean
    public PollRunner filestorePollRunner() {
        return new PollRunner(m_sink, appImpl(), m_filestoreMonitors, m_strings);
    }

    // Only the ZooKeeper runner does not report to m_sink directly. QuorumTrackingSink is built
    // from m_sink and the same zk monitor collection that the runner polls, and the runner is
    // given that wrapper instead.
    @Bean
    public PollRunner zkPollRunner() {
        INotificationSink quorumTrackingSink = new QuorumTrackingSink(m_sink, m_zkMonitors, m_strings);
        return new PollRunner(quorumTrackingSink, appImpl(), m_zkMonitors, m_strings);
    }

    // Each whitelist bean wraps one injected Thrift status processor with the workerIPAddresses()
    // bean, so all four are built with the same address collection.
    @Bean
    public ClientIPWhitelistProcessor postgresWhitelistStatusProcessor() {
        return new ClientIPWhitelistProcessor(m_postgresStatusProcessor, workerIPAddresses());
    }

    @Bean
    public ClientIPWhitelistProcessor fileStoreWhitelistStatusProcessor() {
        return new ClientIPWhitelistProcessor(m_fileStoreStatusProcessor, workerIPAddresses());
    }

    @Bean
    public ClientIPWhitelistProcessor controllerWhitelistStatusProcessor() {
        return new ClientIPWhitelistProcessor(m_controllerStatusProcessor, workerIPAddresses());
    }

    @Bean
    public ClientIPWhitelistProcessor storageWhitelistStatusProcessor() {
        return new ClientIPWhitelistProcessor(m_storageServiceProcessor, workerIPAddresses());
    }

    // Gets every configured host name from the app configuration and turns the list into
    // addresses; as a singleton bean this runs once, and the four whitelist processors reuse its
    // result.
    @Bean
    public Collection<InetAddress> workerIPAddresses() {
        List<String> hostNames = ConfigUtils.getAllHosts(appImpl());
        return IPUtils.getAllWorkerAddresses(hostNames);
    }

    // Maps service names to whitelisted processors; only the postgres, filestore and controller
    // processors are placed here, and the storage whitelist processor remains a separate bean
    // outside this map.
    @Bean
    public Map<String, TProcessor> statusServiceProcessors() {
        Map<String, TProcessor> processors = new HashMap<String, TProcessor>();
        processors.put("postgres", postgresWhitelistStatusProcessor());
        processors.put("filestore", fileStoreWhitelistStatusProcessor());
        processors.put("controller", controllerWhitelistStatusProcessor());

        return processors;
    }

    @Bean
    public IPostgresConfiguration postgresConfiguration() {
        // Restart the processes after a configuration change
        return ConnectionsFile.newWithProcessesRestart(appImpl());
    }

    // Spring calls run() after creating the manager and close() when the context shuts down; the
    // manager shares the ZooKeeper builder and the Postgres runner with other beans.
    @Bean(initMethod = "run", destroyMethod = "close")
    public PostgresManager postgresManager() {
        return PostgresManager.create(appImpl(), m_zkConnBuilder, m_postgresRunner);
    }

    // The monitor comes from the factory's getMonitorForThisWorker() and is polled with the same
    // lifecycle: run() at startup and close() at shutdown.
    @Bean(initMethod = "run", destroyMethod = "close")
    public FileStorePoller filestoreWorkerRunner() {
        FileStoreMonitor fileStoreMonitor = m_fileStoreMonitorFactory.getMonitorForThisWorker();
        return new FileStorePoller(fileStoreMonitor, appImpl());
    }

    // Spring starts the Controller with start() and stops it with stop(); either status server
    // passed to the builder may be null because both are optional.
    @Bean(initMethod="start", destroyMethod="stop")
    public Controller controller() {
        Controller.ControllerBuilder builder = new Controller.ControllerBuilder(m_zkConnBuilder, appImpl(),
                m_leaderManager, m_clusterControllerStatusServer, m_postgresStatusServer);

        Controller controller = builder.get();
        // The eight leader runnables go into a HashSet, so the set's iteration order is not the
        // order of these adds; the poll runner calls return the registered singleton beans, not
        // fresh copies.
        Set<ILeaderRunnable> leaderRunnables = new HashSet<ILeaderRunnable>();
        leaderRunnables.add(m_postgresController);
        leaderRunnables.add(m_storageController);
        leaderRunnables.add(m_notificationController);
        leaderRunnables.add(gatewayPollRunner());
        leaderRunnables.add(dataenginePollRunner());
        leaderRunnables.add(filestorePollRunner());
        leaderRunnables.add(zkPollRunner());
        leaderRunnables.add(m_controllerListener);
        controller.setLeaderRunnables(leaderRunnables);
        return controller;
    }

    @Bean
    public TimeZoneSupportService timeZoneSupportService() {
        return new TimeZoneSupportService();
    }

    // The digest credentials are read from the app configuration under the two
    // clustercontroller.zookeeper keys; this bean method passes the constructor's
    // NoSuchAlgorithmException on to Spring.
    @Bean
    public IZkAuthProvider zkAuthProvider() throws NoSuchAlgorithmException {
        return new DigestAuthProvider(appImpl(),
            "clustercontroller.zookeeper.username", "clustercontroller.zookeeper.password");
    }

    // This single configuration object backs most beans here, and every appImpl() call in this
    // class resolves to this one instance.
    @Bean
    public AppImpl appImpl() {
        return new AppImpl();
    }

    // The worker support service is built on the same shared AppImpl.
    @Bean
    public WorkerSupportService workerSupportService() {
        return new WorkerSupportService(appImpl());
    }

    // This bean and the three after it are guarded by ConditionalOnAppConfiguration on the
    // TabadminService feature key. The IConfiguration parameter is resolved from the context by
    // type; ClusterControllerAppEnvironment, enabled on the same key, is such a bean.
    @Bean
    @Autowired
    @ConditionalOnAppConfiguration(key = TABADMIN_SERVICE_FEATURE_FLAG)
    public ZooKeeperConnection zooKeeperConnection(IConfiguration configuration) {
        return new ZooKeeperConnection(configuration);
    }

    @Bean
    @Autowired
    @ConditionalOnAppConfiguration(key = TABADMIN_SERVICE_FEATURE_FLAG)
    public AgentHostInfoProvider agentHostInfoProvider() {
        return new AgentHostInfoProvider();
    }

    // The node layout needs the configuration and the host info provider bean above. ServiceState
    // below needs this layout plus the ZooKeeper connection, and all of these share the same
    // feature condition.
    @Bean
    @Autowired
    @ConditionalOnAppConfiguration(key = TABADMIN_SERVICE_FEATURE_FLAG)
    public TabadminZNodeLayout tabadminZNodeLayout(
        IConfiguration configuration,
        AgentHostInfoProvider agentHostInfoProvider) {
        return new TabadminZNodeLayout(configuration, agentHostInfoProvider);
    }

    @Bean
    @Autowired
    @ConditionalOnAppConfiguration(key = TABADMIN_SERVICE_FEATURE_FLAG)
    public ServiceState serviceState(
        ZooKeeperConnection zooKeeperConnection,
        TabadminZNodeLayout tabadminZNodeLayout) {
        return new ServiceState(zooKeeperConnection, tabadminZNodeLayout);
    }
}
