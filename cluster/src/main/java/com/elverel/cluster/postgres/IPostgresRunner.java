/*
 * Declares control of a local Postgres instance: start as master or as slave of a given host and
 * port, stop and fail over. It also declares queries for running state, timestamps and status.
 */
package com.elverel.cluster.postgres;

import com.elverel.cluster.status.PostgresStatus;

import java.util.Date;

public interface IPostgresRunner {

  void startMaster();

  void startSlave(String host, int port);

  void stop();

  void failover();

  boolean isRunning();

  Date getHeartbeatTimestamp();

  Date getLastReadTimestamp();

  PostgresStatus getStatus();

}
