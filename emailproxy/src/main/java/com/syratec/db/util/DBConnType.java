package com.syratec.db.util;

/** Kind of connection a DAO is asked for; both kinds reach the same pooled data source. */
public enum DBConnType {
    /**
     * Passed through to the DAO lookups but never used to choose a pool.
     */
    READ_CONN,
    WRITE_CONN
}
