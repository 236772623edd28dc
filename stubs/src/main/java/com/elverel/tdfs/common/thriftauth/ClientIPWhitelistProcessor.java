package com.elverel.tdfs.common.thriftauth;

import java.net.InetAddress;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Replacement for the product's Thrift whitelist: serves a call only when the caller's address
 * is one of the allowed ones, and refuses it otherwise.
 */
public class ClientIPWhitelistProcessor implements TProcessor {
    private static Logger s_logger = Logger.getLogger(ClientIPWhitelistProcessor.class);

    private final TProcessor m_processor;
    private final Collection<InetAddress> m_allowed;

    public ClientIPWhitelistProcessor(TProcessor processor, Collection<InetAddress> allowed) {
        m_processor = processor;
        m_allowed = allowed;
    }

    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
        TTransport transport = in.getTransport();
        InetAddress caller = transport instanceof TSocket ? ((TSocket) transport).getSocket().getInetAddress() : null;
        if (caller == null || !m_allowed.contains(caller)) {
            s_logger.warn("Refused a call from " + caller);
            throw new TException("Caller " + caller + " is not a worker address");
        }
        m_processor.process(in, out);
    }
}
