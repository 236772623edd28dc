package com.elverel.cluster.controller;

/**
 * Interface implemented by runnables that should be invoked when a {@link Controller}
 * instance becomes a leader. 
 * 
 */
public interface ILeaderRunnable extends Runnable, AutoCloseable
{
}
