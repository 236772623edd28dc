package com.elverel.tdfs.common.zkauth;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.DefaultACLProvider;

/**
 * Replacement for the product's unauthenticated ZooKeeper access: no credentials, open ACLs.
 */
public class NoAuthProvider implements IZkAuthProvider {
    @Override
    public ACLProvider getAclProvider() {
        return new DefaultACLProvider();
    }

    @Override
    public String getScheme() {
        return null;
    }

    @Override
    public byte[] getAuthBytes() {
        return null;
    }
}
