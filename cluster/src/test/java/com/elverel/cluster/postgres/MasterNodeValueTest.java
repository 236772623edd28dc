/*
 * Checks how MasterNodeValue.valueOf reads host:port/STATE text. A full value comes back unchanged
 * from toString, and a value without a state reads as DISCONNECTED. An empty string gives null. A
 * missing port, missing host, non-numeric port or unknown state is refused.
 */
package com.elverel.cluster.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Reading the master value that the leader and the nodes exchange through ZooKeeper.
 */
class MasterNodeValueTest
{
    @Test
    void theMasterValueIsParsedOrRefused()
    {
        assertEquals("db1:5432/AVAILABLE", MasterNodeValue.valueOf("db1:5432/AVAILABLE").toString());
        assertEquals(NodeState.DISCONNECTED, MasterNodeValue.valueOf("db1:5432").getState());
        assertNull(MasterNodeValue.valueOf(""));
        assertThrows(IllegalArgumentException.class, () -> MasterNodeValue.valueOf("db1"));
        assertThrows(IllegalArgumentException.class, () -> MasterNodeValue.valueOf(":5432/AVAILABLE"));
        // NumberFormatException is a subclass of IllegalArgumentException, so this line is the
        // only one that pins the exact exception type.
        assertThrows(NumberFormatException.class, () -> MasterNodeValue.valueOf("db1:port/AVAILABLE"));
        assertThrows(IllegalArgumentException.class, () -> MasterNodeValue.valueOf("db1:5432/RUNNING"));
    }
}
