package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.INamespaceDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;

import org.springframework.jdbc.core.RowMapper;

/**
 * Values kept in the table of their profile, found by the profile's hash column. URIs are also
 * linked to their namespace.
 */
public class ValueDao extends BaseDAO implements IValueDao {
    private static final ValueTypeProfile URI_PROFILE =
            ProfileRegistry.profileFor("http://www.w3.org/2001/XMLSchema#anyURI");

    private INamespaceDao _namespaceDao;

    /** Inserts the value into the profile's table. @return the stored bean, with its id */
    public ObjectBean save(TypedLexicalValue tlv, ValueTypeProfile profile) {
        ObjectBean bean = profile.createBeanForJavaValue(profile.asJavaValue(tlv));
        if (bean instanceof UriBean) {
            CUri namespace = CUri.create(tlv.getLexicalForm()).getNamespaceUri();
            ((UriBean) bean).setNamespaceId(_namespaceDao.registerNamespace(namespace).getId());
        }
        getPersistenceStore().insertObject(bean);
        return bean;
    }

    /** @return the stored bean of the value, or null */
    public ObjectBean load(TypedLexicalValue tlv, ValueTypeProfile profile) {
        return load(profile, profile.getHashFieldName(), profile.toHashed(profile.asJavaValue(tlv)));
    }

    /** @return the stored bean with the id, or null */
    public ObjectBean load(Integer id, ValueTypeProfile profile) {
        return load(profile, "id", id);
    }

    /** @return the stored bean of the URI, or null */
    public UriBean loadUri(CUri uri) {
        return (UriBean) load(TypedLexicalValue.forUri(uri), URI_PROFILE);
    }

    private ObjectBean load(ValueTypeProfile profile, String column, Object value) {
        String sql = "SELECT * FROM " + profile.getTableName() + " WHERE " + column + " = ?";
        return (ObjectBean) loadOneOrNone(sql, new Object[] {value}, constructRowMapper(profile.getPersistentClass()));
    }

    /** @param namespaceDao registers the namespaces of new URIs */
    public void setNamespaceDao(INamespaceDao namespaceDao) {
        _namespaceDao = namespaceDao;
    }

    @Override
    protected RowMapper getRowMapper() {
        return constructRowMapper(UriBean.class);
    }
}
