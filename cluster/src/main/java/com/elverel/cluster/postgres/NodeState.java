/*
 * States a database node can hold; only AVAILABLE lets ConfigurationManager accept a new master.
 */
package com.elverel.cluster.postgres;

public enum NodeState {
    DISCONNECTED,
    FAILED,
    CONNECTED,
    SYNCHRONIZED,
    AVAILABLE
}
