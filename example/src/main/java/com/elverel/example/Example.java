/*
 * Runs one cluster administration operation from the command line and prints its answer. The first
 * argument picks the path. status, storage and serviceStatus open a Thrift connection straight to
 * a host and port. Every other operation loads the properties file named by the second argument
 * into a settings map, which goes to the repository library, the PostgreSQL primary lookup or the
 * controller's admin API. The controller's ZooKeeper parameters and hold-off are built from that
 * map before the operation is chosen, so they are read on every file-based run.
 */
package com.elverel.example;

import com.elverel.cluster.api.TabadminAPI;
import com.elverel.cluster.controller.status.endpoint.ClusterControllerStatusService;
import com.elverel.cluster.filestore.status.endpoint.FileStoreStatusService;
import com.elverel.cluster.postgres.status.endpoint.PostgresStatusService;
import com.elverel.cluster.storage.endpoint.StorageService;
import com.elverel.cluster.api.ZooKeeperParams;
import com.elverel.cluster.zk.api.DynamicPgsqlInfo;
import com.elverel.cluster.zk.api.PreferredPrimaryNotSetException;
import com.elverel.cluster.zk.utils.ConfigUtils;
import com.elverel.service.StatusService;
import com.elverel.tabadmin.repository.RepositoryAPI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;

/**
 * Calls one operation of the repository library, or of the controller's admin API, with the
 * settings of a properties file, and prints what comes back.
 * Usage: Example operation settings.properties [arguments]
 * It also asks a controller's Thrift services, from the given local address if any:
 * Example status host port controller|postgres|filestore [from], Example storage host port [from],
 * Example serviceStatus host port.
 */
public final class Example {
    private Example() {
    }

    /** Ends the JVM once the answer is printed: WorkerNode's delayed listener removal would keep it up. */
    public static void main(String[] args) {
        // Any exception from run ends here with exit status 1, including an index error when too
        // few arguments are given or a bad port number.
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // Reached only when run returns normally, so failover refusals that run catches and prints
        // still exit with status 0.
        System.exit(0);
    }

    private static void run(String[] args) throws Exception {
        // These three operations take a host and port where the others take a settings file, so
        // they branch off before args[1] is opened as a file.
        if (args[0].equals("status") || args[0].equals("storage") || args[0].equals("serviceStatus")) {
            callService(args);
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            properties.load(in);
        }
        Map<String, Object> settings = new HashMap<>();
        // Properties.load stores each value as a String, so every map value here is a string, now
        // typed as Object for the repository and ConfigUtils calls.
        properties.forEach((key, value) -> settings.put((String) key, value));
        RepositoryAPI repository = new RepositoryAPI();
        ZooKeeperParams controllerParams = ZooKeeperParams.create(ConfigUtils.getString(settings, "coordinationservice.hosts"),
            ConfigUtils.getString(settings, "clustercontroller.zookeeper.username"),
            ConfigUtils.getString(settings, "clustercontroller.zookeeper.password"));
        // The setting is in seconds. Multiplying by 1000L makes the product a long, so 3000000
        // seconds gives 3000000000 ms without int overflow.
        long holdoffMillis = ConfigUtils.getInteger(settings, "extract.reaper.holdoff") * 1000L;

        switch (args[0]) {
            case "ensureNextActiveRepository":
                // A port that is not a number throws NumberFormatException before the repository
                // is called.
                repository.ensureNextActiveRepository(settings, args[2], Integer.parseInt(args[3]));
                System.out.println("Next active repository: " + args[2] + ":" + args[3]);
                break;
            case "isSafeToRemove":
                System.out.println("Safe to remove " + args[2] + ": " + repository.isSafeToRemove(settings, args[2]));
                break;
            case "failoverRepository":
                try {
                    // Both arguments are optional. With only the operation and file this passes
                    // null and Optional.empty(); with one more it passes args[2] and
                    // Optional.empty().
                    repository.failoverRepository(settings, args.length > 2 ? args[2] : null,
                        args.length > 3 ? Optional.of(args[3]) : Optional.empty());
                    System.out.println("Failed over the repository");
                } catch (com.elverel.cluster.zk.api.FailoverException e) {
                    System.out.println("Failover refused: " + e.getCode() + ": " + e.getMessage());
                } catch (PreferredPrimaryNotSetException e) {
                    System.out.println("Failover refused: no preferred primary is set");
                }
                break;
            case "getPgsqlMasterWithConfigFallback":
                System.out.println("Primary: " + describe(new DynamicPgsqlInfo().getPgsqlMasterWithConfigFallback(settings)));
                break;
            case "getPgsqlMasterFromZookeeper":
                System.out.println("Primary: " + describe(new DynamicPgsqlInfo().getPgsqlMasterFromZookeeper(settings)));
                break;
            case "controller.ensureNextActiveRepository":
                TabadminAPI.ensureNextActiveRepository(controllerParams, args[2], Integer.parseInt(args[3]));
                System.out.println("Next active repository: " + args[2] + ":" + args[3]);
                break;
            case "controller.isSafeToRemove":
                // Unlike the repository library's isSafeToRemove, this one takes both host and
                // port plus the hold-off in milliseconds.
                System.out.println("Safe to remove " + args[2] + ":" + args[3] + ": "
                    + TabadminAPI.isSafeToRemove(controllerParams, args[2], Integer.parseInt(args[3]), holdoffMillis));
                break;
            case "controller.chooseNext":
                System.out.println("Next primary: " + TabadminAPI.chooseNext(controllerParams, args.length > 2 ? args[2] : null, holdoffMillis));
                break;
            case "controller.failover":
                // The connection timeout and the attempt count come from the settings file, not
                // the command line.
                TabadminAPI.failover(controllerParams, args[2], Integer.parseInt(args[3]),
                    ConfigUtils.getInteger(settings, "clustercontroller.pgsql_connection_timeout_ms"),
                    ConfigUtils.getInteger(settings, "clustercontroller.pgsql_connection_attempts"));
                System.out.println("Failed over to " + args[2] + ":" + args[3]);
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + args[0]);
        }
    }

    /**
     * For a primary on host db1 and port 5432 this gives "db1:5432 " followed by the state's
     * string form.
     */
    private static String describe(com.elverel.cluster.zk.IMasterNodeValue master) {
        return master.getHost() + ":" + master.getPort() + " " + master.getState();
    }

    private static void callService(String[] args) throws Exception {
        Socket socket = new Socket();
        String from = args[0].equals("status") ? (args.length > 4 ? args[4] : null) : (args.length > 3 ? args[3] : null);
        if (from != null) {
            // Binding before connect makes the connection leave from that local address; port 0
            // lets the operating system pick a free local port.
            socket.bind(new InetSocketAddress(from, 0));
        }
        // No timeout is given, so this waits until the connection is made or fails.
        socket.connect(new InetSocketAddress(args[1], Integer.parseInt(args[2])));
        // TSocket wraps the socket that is already connected, and try-with-resources closes it
        // after the single call.
        try (TSocket transport = new TSocket(socket)) {
            TBinaryProtocol protocol = new TBinaryProtocol(transport);
            if (args[0].equals("storage")) {
                // The storage and plain status services are called over the bare binary protocol.
                // The three status services below are multiplexed.
                new StorageService.Client(protocol).getResult().forEach(System.out::println);
            } else if (args[0].equals("serviceStatus")) {
                System.out.println(new StatusService.Client(protocol).getStatus());
            } else if (args[3].equals("controller")) {
                System.out.println(new ClusterControllerStatusService.Client(new TMultiplexedProtocol(protocol, args[3])).getStatus());
            } else if (args[3].equals("postgres")) {
                System.out.println(new PostgresStatusService.Client(new TMultiplexedProtocol(protocol, args[3])).getStatus());
            } else {
                System.out.println(new FileStoreStatusService.Client(new TMultiplexedProtocol(protocol, args[3])).getStatus());
            }
        }
    }
}
