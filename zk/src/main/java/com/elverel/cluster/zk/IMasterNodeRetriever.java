/*
 * Declares two interruptible lookups that turn a string-keyed config map into a master node value.
 */
package com.elverel.cluster.zk;

import java.util.Map;

public interface IMasterNodeRetriever {
    IMasterNodeValue getPgsqlMasterWithConfigFallback(Map<String, Object> tsconfig) throws InterruptedException;
    IMasterNodeValue getPgsqlMasterFromZookeeper(Map<String, Object> tsconfig) throws InterruptedException;
}
