package com.galvofen.wsf.triples.database;

import com.galvofen.wsf.triples.beans.BaseBean;

import java.util.List;

/**
 * Stores and reads persistence beans.
 */
public interface DatabaseAdapter {

    /**
     * Inserts the bean (and any parent bean not stored yet), giving it a key when it has none.
     *
     * @param object the bean
     */
    void insert(BaseBean object);

    /**
     * Runs an update statement.
     *
     * @param sql the statement
     * @param values the values of its parameters
     */
    void update(String sql, Object[] values);

    /**
     * @param clazz a mapped bean class
     * @return every stored bean of that class
     */
    List get(Class clazz);
}
