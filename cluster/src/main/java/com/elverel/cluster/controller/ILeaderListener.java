package com.elverel.cluster.controller;

/**
 * The leader election listener interface to be implemented by the runnable
 * which is going to control the leader lifecycle. 
 * 
 * Implementers of this interface should implement the shutdown and nonleader case
 * in the close method when invoked
 */
public interface ILeaderListener extends AutoCloseable
{
    /**
     * Notifies the client that it gained the overall leadership of the cluster.
     * 
     */
    public void leaderCallback();
}
