/*
 * Reason codes held by FailoverException; its Throwable constructor assigns UNKNOWN.
 */
package com.elverel.cluster.zk.api;

public enum RepositoryFailoverFailureCode {
    TARGET_IS_ALREADY_THE_PRIMARY,
    TARGET_NODE_PG_ABSENT_OR_NOT_RUNNING,
    TARGET_NODE_PG_NOT_READY,
    TARGET_UNKNOWN,
    TARGET_CONNECTION_LOSS,
    UNKNOWN;
}
