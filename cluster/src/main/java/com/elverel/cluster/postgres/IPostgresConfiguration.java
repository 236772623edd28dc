/*
 * Reads and writes the Postgres master host and port, wherever the implementation keeps them.
 */
package com.elverel.cluster.postgres;

public interface IPostgresConfiguration {
    void setCurrentMaster(MasterNodeValue newMaster);
    MasterNodeValue getCurrentMaster();
}
