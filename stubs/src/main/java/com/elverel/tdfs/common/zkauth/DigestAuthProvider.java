package com.elverel.tdfs.common.zkauth;

import com.elverel.core.configuration.IApp;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

/**
 * Replacement for the product's ZooKeeper digest authentication: the client logs in as
 * user:password, and the nodes it creates give that identity all rights and nobody else any.
 */
public class DigestAuthProvider implements IZkAuthProvider {
    private final String m_credentials;
    private final List<ACL> m_acls;

    public DigestAuthProvider(String user, String password) throws NoSuchAlgorithmException {
        m_credentials = user + ":" + password;
        m_acls = Collections.singletonList(
            new ACL(ZooDefs.Perms.ALL, new Id("digest", DigestAuthenticationProvider.generateDigest(m_credentials))));
    }

    public DigestAuthProvider(IApp app, String userKey, String passwordKey) throws NoSuchAlgorithmException {
        this(app.getString(userKey), app.getString(passwordKey));
    }

    @Override
    public ACLProvider getAclProvider() {
        return new ACLProvider() {
            @Override
            public List<ACL> getDefaultAcl() {
                return m_acls;
            }

            @Override
            public List<ACL> getAclForPath(String path) {
                return m_acls;
            }
        };
    }

    @Override
    public String getScheme() {
        return "digest";
    }

    @Override
    public byte[] getAuthBytes() {
        return m_credentials.getBytes(StandardCharsets.UTF_8);
    }
}
