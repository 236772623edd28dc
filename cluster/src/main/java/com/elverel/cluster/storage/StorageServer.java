/*
 * Runs a thrift thread-pool server on the configured storage port, using the processor bean
 * injected by name, for the life of the Spring context. Spring calls setProcessor before the
 * PostConstruct method, so the processor is in place when the server is built. When the low disk
 * space flag is off, run does nothing and leaves m_server null, which stop checks for.
 */
package com.elverel.cluster.storage;

import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spawns a new thread to run this in {@link PostConstruct} and stop the thrift server in {@link PreDestroy}
 *
 */
@Component
public class StorageServer
{
    private static Logger s_logger = Logger.getLogger(StorageServer.class);
    private int m_port;
    private TServer m_server;
    private final IApp m_app;
    private TProcessor m_processor;

    @Autowired
    public StorageServer(IApp app)
    {
        m_app = app;
        // The port is read once here and is not read again.
        m_port = ConfigUtils.getStorageServerPort(app);
    }

    @Resource(name = "storageWhitelistStatusProcessor")
    public void setProcessor(TProcessor processor)
    {
        m_processor = processor;
    }

    @PostConstruct
    public void run()
    {
        if (!StorageUtils.isFeatureFlagEnabled(m_app))
        {
            s_logger.info(
                "Skips running because low disk space feature [features.LowDiskSpace] is disabled.");
            return;
        }

        try
        {
            final TServerTransport serverTransport = new TServerSocket(m_port);
            // Made here, so stop() finds the server once run() has returned.
            m_server = new TThreadPoolServer(
                new TThreadPoolServer.Args(serverTransport).processor(m_processor));

            // serve() blocks until stop() is called, so it runs on its own thread and run()
            // returns without holding up context startup.
            new Thread(new Runnable()
            {
                public void run()
                {
                    s_logger.info(String.format("Starting Storage Server on port %d", m_port));

                    m_server.serve();
                }
            }).start();
        }
        catch (TTransportException e)
        {
            // Thrown when the socket cannot be bound; escaping the PostConstruct method makes
            // Spring fail this bean's creation.
            throw new RuntimeException(String.format("Storage Server failed to start on port %d :", m_port), e);
        }
    }

    @PreDestroy
    public void stop()
    {
        // Null when the feature is off. stop then does nothing.
        if (m_server != null)
        {
            m_server.stop();
            s_logger.info("Storage Server is stopped");
        }
    }
}
