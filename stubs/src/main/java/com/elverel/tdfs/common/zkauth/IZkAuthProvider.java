package com.elverel.tdfs.common.zkauth;

import org.apache.curator.framework.api.ACLProvider;

/**
 * Replacement for the product's ZooKeeper authentication: the ACLs of created nodes and the
 * credentials a client sends.
 */
public interface IZkAuthProvider {
    ACLProvider getAclProvider();

    /** The authentication scheme, or null when the client sends no credentials. */
    String getScheme();

    byte[] getAuthBytes();
}
