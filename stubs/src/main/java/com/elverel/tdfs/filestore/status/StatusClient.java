package com.elverel.tdfs.filestore.status;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Replacement for the filestore's status client: a Thrift connection to a filestore's status
 * service.
 */
public final class StatusClient {
    private StatusClient() {
    }

    public interface IClientStatusConnection {
        FileStoreStatus getFileStoreStatus() throws TException;

        void close();
    }

    public static IClientStatusConnection connect(String host, int port) {
        try {
            TSocket socket = new TSocket(host, port);
            socket.open();
            FileStoreStatusService.Client client = new FileStoreStatusService.Client(new TBinaryProtocol(socket));
            return new IClientStatusConnection() {
                @Override
                public FileStoreStatus getFileStoreStatus() throws TException {
                    return client.getStatus();
                }

                @Override
                public void close() {
                    socket.close();
                }
            };
        } catch (TTransportException e) {
            throw new IllegalStateException(String.format("Cannot connect to the filestore status service at %s:%d", host, port), e);
        }
    }
}
