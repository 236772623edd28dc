/*
 * Declares three repository operations, each given a string-keyed config map. The failover call
 * reports a refused or failed attempt through FailoverException with a reason code, or through
 * PreferredPrimaryNotSetException.
 */
package com.elverel.cluster.zk;

import com.elverel.cluster.zk.api.FailoverException;
import com.elverel.cluster.zk.api.PreferredPrimaryNotSetException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

public interface IRepositoryAPI {

    public void ensureNextActiveRepository(Map<String, Object> tsconfig, String pgTarget, int majorVersion) throws Exception;
    public boolean isSafeToRemove(Map<String, Object> tsconfig, String nodeToRemove) throws Exception;
    /**
     * The active host is an Optional, so a caller can leave it out.
     */
    public void failoverRepository(Map<String, Object> tsconfig, String pgTarget, Optional<String> activePostgresHost)
        throws FailoverException, NoSuchAlgorithmException, PreferredPrimaryNotSetException, IOException;
}
