/*
 * Checks a ZooKeeper server's health by sending the "ruok" four-letter command to its host and
 * port and mapping the reply to UP or DOWN.
 */
package com.elverel.cluster.zookeeper;

import com.elverel.cluster.notification.APollableTCPService;
import com.elverel.cluster.notification.Status;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.client.FourLetterWordMain;
import org.apache.zookeeper.common.X509Exception;

public class ZooKeeperMonitor extends APollableTCPService
{
    private static Logger s_logger = Logger.getLogger(ZooKeeperMonitor.class);

    public ZooKeeperMonitor(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }

    @Override
    public Status getState()
    {
        try {
            // The reply is trimmed and compared case-insensitively with "imok"; any other reply
            // yields DOWN without counting as an error.
            String response = sendRuok().trim();
            s_logger.debug("Response from ZooKeeper ruok? " + response);

            if ("imok".equalsIgnoreCase(response)) {
                return Status.UP;
            }
        } catch (IOException ex) {
            // Only I/O failures, including SSL context errors wrapped by sendRuok, increment the
            // inherited error count.
            ++m_errorCount;
            logError("Exception from ZooKeeper ruok", s_logger, ex);
        }

        return Status.DOWN;
    }

    /**
     * Sends the "ruok" four letter word to the server and returns its raw response.
     */
    protected String sendRuok() throws IOException {
        try {
            return FourLetterWordMain.send4LetterWord(m_host, m_port, "ruok");
        } catch (X509Exception.SSLContextException ex) {
            // Wrapping the SSL context failure lets getState handle it through its single
            // IOException path.
            throw new IOException(ex);
        }
    }
}
