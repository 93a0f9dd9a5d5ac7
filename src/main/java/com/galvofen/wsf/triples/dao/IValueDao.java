package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;

/**
 * Stores and finds values in the value table of their profile.
 */
public interface IValueDao {

    /**
     * Stores a value not stored yet.
     *
     * @param tlv the value
     * @param profile its profile
     * @return the stored bean, with its id
     */
    ObjectBean save(TypedLexicalValue tlv, ValueTypeProfile profile);

    /**
     * @param tlv the value
     * @param profile its profile
     * @return the stored bean of the value, or null
     */
    ObjectBean load(TypedLexicalValue tlv, ValueTypeProfile profile);

    /**
     * @param id the id of a stored value
     * @param profile its profile
     * @return the stored bean with that id, or null
     */
    ObjectBean load(Integer id, ValueTypeProfile profile);

    /**
     * @param uri the URI
     * @return the stored bean of the URI, or null
     */
    UriBean loadUri(CUri uri);
}
