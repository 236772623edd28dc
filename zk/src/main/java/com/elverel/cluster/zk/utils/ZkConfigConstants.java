/*
 * Holds string constants shared across the package: a root path and the keys under which host,
 * port, timeout and mode settings are looked up.
 */
package com.elverel.cluster.zk.utils;

public class ZkConfigConstants {

  /* Root Directory for Postgres in ZK */
  public static final String ZK_POSTGRES_ROOT = "/postgres";

  /* Config Strings */
  public static final String DB_HOST_CFG_STRING            = "pgsql.host";
  public static final String DB_PORT_CFG_STRING            = "pgsql.port";
  public static final String PREFERRED_DB_HOST_CFG_STRING  = "pgsql.preferred_host";

  /**
   * The connection and session timeouts are read under separate keys in the clustercontroller
   * namespace.
   */
  public static final String ZK_CONNECTION_TIMEOUT         = "clustercontroller.zk_connection_timeout_ms";
  public static final String ZK_SESSION_TIMEOUT            = "clustercontroller.zk_session_timeout_ms";

  public static final String STANDALONE_MODE               = "mode.standalone.enabled";
}
