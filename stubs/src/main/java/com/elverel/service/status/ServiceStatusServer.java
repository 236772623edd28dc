package com.elverel.service.status;

import org.apache.log4j.Logger;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Replacement for the service manager's status server: serves a service's status processor on a
 * free port.
 */
public abstract class ServiceStatusServer {
    private static Logger s_logger = Logger.getLogger(ServiceStatusServer.class);

    private final TProcessor m_processor;
    private final String m_serviceName;
    private TServerSocket m_socket;
    private TServer m_server;

    protected ServiceStatusServer(TProcessor processor, String serviceName) {
        m_processor = processor;
        m_serviceName = serviceName;
    }

    protected abstract boolean isEnabled();

    public synchronized void start() {
        if (!isEnabled()) {
            return;
        }
        try {
            m_socket = new TServerSocket(0);
        } catch (TTransportException e) {
            throw new IllegalStateException("Cannot open the status port of " + m_serviceName, e);
        }
        m_server = new TThreadPoolServer(new TThreadPoolServer.Args(m_socket).processor(m_processor));
        new Thread(m_server::serve, m_serviceName + " status server").start();
        s_logger.info(String.format("Status server of %s listens on port %d", m_serviceName, getPort()));
    }

    /** The port the status is served on, or -1 when not started. */
    public synchronized int getPort() {
        return m_socket == null ? -1 : m_socket.getServerSocket().getLocalPort();
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop();
            m_server = null;
            m_socket = null;
        }
    }
}
