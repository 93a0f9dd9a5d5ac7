package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;

/**
 * Access to the stored namespaces.
 */
public interface INamespaceDao {

    /** @return the stored namespace, inserted first when it is new */
    NamespaceBean registerNamespace(CUri namespace);
}
