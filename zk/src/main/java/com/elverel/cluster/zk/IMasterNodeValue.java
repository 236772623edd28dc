/*
 * Read-only view of a node's host, port and NodeState.
 */
package com.elverel.cluster.zk;

import com.elverel.cluster.zk.postgres.NodeState;

public interface IMasterNodeValue {

    public String getHost();

    public Integer getPort();

    public NodeState getState();
}
