/*
 * Registering a namespace first looks up its row by the namespace text and inserts a new bean only
 * when none is found, so registering the same namespace twice returns the row already stored; rows
 * are read back as NamespaceBean through the row mapper below.
 */
package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.dao.INamespaceDao;

import org.springframework.jdbc.core.RowMapper;

/**
 * Namespaces kept in table w_namespace.
 */
public class NamespaceDao extends BaseDAO implements INamespaceDao {

    /** {@inheritDoc} */
    public NamespaceBean registerNamespace(CUri namespace) {
        NamespaceBean bean = (NamespaceBean) loadOneOrNone("SELECT * FROM w_namespace WHERE namespace = ?",
                new Object[] {namespace.toString()});
        // No matching row: a bean holding just the namespace text is inserted and then returned.
        if (bean == null) {
            bean = new NamespaceBean();
            bean.setNamespace(namespace.toString());
            getPersistenceStore().insertObject(bean);
        }
        return bean;
    }

    @Override
    protected RowMapper getRowMapper() {
        return constructRowMapper(NamespaceBean.class);
    }
}
