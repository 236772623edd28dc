/*
 * The five states a node value can report through getState().
 */
package com.elverel.cluster.zk.postgres;

public enum NodeState {
    DISCONNECTED,
    FAILED,
    CONNECTED,
    SYNCHRONIZED,
    AVAILABLE
}
