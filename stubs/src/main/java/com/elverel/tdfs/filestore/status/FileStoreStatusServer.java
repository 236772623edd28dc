package com.elverel.tdfs.filestore.status;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Plain stand-in for a filestore's status service: answers with the state and counts given on
 * its command line.
 * Usage: FileStoreStatusServer port state [totalFolders foldersSynced foldersFailed transfersPending]
 */
public final class FileStoreStatusServer {
    private FileStoreStatusServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        FileStoreNodeState state = FileStoreNodeState.valueOf(args[1]);
        int[] counts = new int[4];
        for (int i = 0; i < counts.length && i + 2 < args.length; i++) {
            counts[i] = Integer.parseInt(args[i + 2]);
        }
        GlobalSyncStatus sync = new GlobalSyncStatus(System.currentTimeMillis(), counts[0], counts[1], counts[2]);
        FileStoreStatus status = new FileStoreStatus(state, sync, counts[3], (int) ProcessHandle.current().pid());
        FileStoreStatusService.Iface handler = () -> status;
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
            .processor(new FileStoreStatusService.Processor<>(handler)));
        System.out.println("Filestore status stand-in answers " + state + " on port " + port);
        server.serve();
    }
}
