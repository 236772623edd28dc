package com.elverel.tabadmin.agent.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Replacement for the admin agent's host information: this machine's host name.
 */
public class AgentHostInfoProvider {
    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Cannot resolve this machine's host name", e);
        }
    }
}
