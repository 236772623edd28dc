/*
 * Runs one Thrift thread-pool server on the configured port and multiplexes every TProcessor from
 * the statusServiceProcessors bean map behind it, each under its map key. Spring supplies the port
 * through StatusServiceConfig, then injects the processor map, then calls run() after construction
 * and stop() on shutdown. run() needs the map to be set first; otherwise it logs an error and
 * starts nothing.
 */
package com.elverel.cluster.status;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatusService
{
    private static Logger s_logger = Logger.getLogger( StatusService.class );
    private int m_port;
    private TServer m_server;
    private Map<String, TProcessor> m_processors;

    @Autowired
    public StatusService(StatusServiceConfig config)
    {
        m_port = config.getPort();
    }

    @Resource(name="statusServiceProcessors")
    public void setStatusProcessors(Map <String , TProcessor> processors)
    {
        m_processors = processors;
    }

    /**
     * Creates a {@link org.apache.thrift.server.TServer} instance to serve
     * clients requests.  Registers each processor present in
     * Spring context into a {@link org.apache.thrift.TMultiplexedProcessor}
     * under its map key.
     *
     * @throws RuntimeException if the server socket cannot be opened.
     */
    @PostConstruct
    public void run()
    {
        if (m_processors == null)
        {
            s_logger.error("No TProcessors configured. Status Service did not start.");
            return;
        }

        // A multiplexing processor lets all status endpoints share one port.
        final TMultiplexedProcessor processor = new TMultiplexedProcessor();
        for (Map.Entry<String, TProcessor> e : m_processors.entrySet())
        {
            processor.registerProcessor( e.getKey(), e.getValue() );
            if( s_logger.isDebugEnabled())
            {
                s_logger.debug(String.format("Registered processor [%s: %s]", e.getKey(), e.getValue().toString() ));
            }
        }

        try {
            // The socket is opened on the calling thread. A port already in use therefore fails
            // here and propagates as a RuntimeException, stopping bean creation, instead of
            // failing silently inside the server thread.
            final TServerTransport serverTransport = new TServerSocket(m_port);
            final CountDownLatch started = new CountDownLatch( 1 );

            // serve() blocks until stop(), so it runs on its own thread. The latch makes run()
            // wait until m_server has been assigned, so a later stop() finds the server.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            s_logger.info( String.format( "Starting Status Service on port %d", m_port ));
                            m_server = new TThreadPoolServer(
                                new TThreadPoolServer
                                    .Args( serverTransport )
                                    .processor( processor ) );
                            started.countDown();
                            m_server.serve();
                        }
                    }).start();
            started.await();
        } catch (TTransportException e) {
            throw new RuntimeException(String.format("Status Service failed to start on port %d :", m_port), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting further for the server
            // thread.
            Thread.currentThread().interrupt();
        }
    }

    @PreDestroy
    public void stop()
    {
        if (m_server != null)
        {
            m_server.stop();
            s_logger.info("Status Service is stopped");
        }
    }
}
