/*
 * Thin wrapper that sends bean inserts, raw SQL updates and typed fetch-all reads to one
 * DatabaseAdapter. setDatabase must be called before any other method is used.
 */
package com.ibm.tyto.jdbc.util;

import com.ibm.tyto.jdbc.database.AbstractDatabaseAdapter;
import com.galvofen.wsf.triples.beans.BaseBean;
import com.galvofen.wsf.triples.database.DatabaseAdapter;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Abstracts out details of storage for persistence beans, allowing some commonality between triple stores.
 */
public class ObjectPersistenceStore {

    private DatabaseAdapter database;

    public DatabaseAdapter getDatabase() {
        return database;
    }

    public JdbcTemplate getTemplate() {
        // The cast means only AbstractDatabaseAdapter subclasses work here; any other
        // DatabaseAdapter gives a ClassCastException.
        return ((AbstractDatabaseAdapter) database).getJdbcTemplate();
    }

    public void setDatabase(final DatabaseAdapter database) {
        this.database = database;
    }
    
    public void insertObject(final BaseBean object) {
        database.insert(object);
    }

    public void updateObject(final String sql, final Object[] values) {
        database.update(sql, values);
    }

    public <T extends BaseBean> List<T> getAll(final Class<T> persistenceClass) {
        return database.get(persistenceClass);
    }
    
}
