/*
 * Forwards repository operations to the static TabadminAPI calls, logging before and after. Each
 * method builds ZooKeeperParams from the raw config map and reads any further settings it needs
 * from that same map through ConfigUtils. No state is kept between calls, so the component can be
 * shared freely.
 */
package com.elverel.tabadmin.repository;

import com.google.common.base.Strings;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.cluster.zk.api.FailoverException;
import com.elverel.cluster.zk.api.PreferredPrimaryNotSetException;
import com.elverel.cluster.zk.api.TabadminAPI;
import com.elverel.cluster.zk.api.ZooKeeperParams;
import com.elverel.cluster.zk.utils.ConfigUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of the IRepositoryAPI.
 */
@Component
public class RepositoryAPI implements IRepositoryAPI {
  private static Logger s_logger = LoggerFactory.getLogger(RepositoryAPI.class);

  public RepositoryAPI() {

  }

  /**
   * The argument is ignored, so this builds the same stateless object as the no-argument
   * constructor.
   */
  @Deprecated
  public RepositoryAPI(Object serviceEnvironment) {

  }

  @Override
  public void ensureNextActiveRepository(Map<String, Object> config, String host, int port) throws Exception {
    s_logger.info("ensureNextActiveRepository on {}:{}", host, port);
    TabadminAPI.ensureNextActiveRepository(ZooKeeperParams.create(config), host, port);
  }

  @Override
  public boolean isSafeToRemove(Map<String, Object> config, String host) throws Exception {
    s_logger.info("Checking if host {} is safe to remove", host);
    // The holdoff value is multiplied by 1000 before it is passed on, so a configured 30 arrives
    // as 30000.
    boolean rval = TabadminAPI.isSafeToRemove(ZooKeeperParams.create(config), host,
        ConfigUtils.getInteger(config, "extract.reaper.holdoff")*1000,
        ConfigUtils.getBoolean(config, "mode.standalone.enabled"));
    s_logger.info("Host {} is safe to remove? {}", host, rval);
    return rval;
  }

  @Override
  public void failoverRepository(Map<String, Object> config, String hostToFailTo, Optional<String> preferredHost)
      throws FailoverException, NoSuchAlgorithmException, PreferredPrimaryNotSetException, IOException {

    // A present preferred host replaces hostToFailTo even when a target was also given. If that
    // preferred value is empty, the call throws PreferredPrimaryNotSetException rather than
    // falling back to the target argument.
    if (preferredHost.isPresent()) {
      // Preferred repository flag was set. Try to use it.
      hostToFailTo = preferredHost.get();
      s_logger.info("Using preferred host {} to perform a repository failover", hostToFailTo);
      if (Strings.isNullOrEmpty(hostToFailTo)) {
        // Preferred host was used but was not set.
        s_logger.info("A preferred repository was not configured. Not performing a repository failover.");
        throw new PreferredPrimaryNotSetException();
      }
    } else if (Strings.isNullOrEmpty(hostToFailTo)) {
      throw new IllegalArgumentException("Either the target or the preferred flag must be set.");
    } else {
      s_logger.info("Executing repository failover with {} as the target.", hostToFailTo);
    }
    s_logger.info("Failing over repository to {} as the master.", hostToFailTo);
    // The port, timeout and attempt count all come from the same config map.
    TabadminAPI.failover(ZooKeeperParams.create(config), hostToFailTo,
        ConfigUtils.getInteger(config, "pgsql.port"),
        ConfigUtils.getInteger(config, "clustercontroller.pgsql_connection_timeout_ms"),
        ConfigUtils.getInteger(config, "clustercontroller.pgsql_connection_attempts"));
  }

}
