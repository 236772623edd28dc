package com.elverel.core.configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Replacement for the product's worker naming service: the name other machines know a worker by.
 */
public class WorkerSupportService {
    public WorkerSupportService(IApp app) {
    }

    /**
     * This machine's host name for a loopback name or address, else the host as given.
     */
    public String getNonLocalName(String host) {
        try {
            if (host != null && InetAddress.getByName(host).isLoopbackAddress()) {
                return InetAddress.getLocalHost().getHostName();
            }
        } catch (UnknownHostException e) {
            return host;
        }
        return host;
    }
}
