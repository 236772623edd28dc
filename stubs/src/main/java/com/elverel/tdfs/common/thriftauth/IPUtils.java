package com.elverel.tdfs.common.thriftauth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Replacement for the product's address helpers of its Thrift services.
 */
public final class IPUtils {
    private static Logger s_logger = Logger.getLogger(IPUtils.class);

    private IPUtils() {
    }

    /** Every address each host resolves to; a host that does not resolve is logged and skipped. */
    public static Collection<InetAddress> getAllWorkerAddresses(List<String> hosts) {
        List<InetAddress> addresses = new ArrayList<>();
        for (String host : hosts) {
            try {
                addresses.addAll(Arrays.asList(InetAddress.getAllByName(host)));
            } catch (UnknownHostException e) {
                s_logger.warn("Cannot resolve worker host " + host, e);
            }
        }
        return addresses;
    }
}
