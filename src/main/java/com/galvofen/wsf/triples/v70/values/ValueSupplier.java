package com.galvofen.wsf.triples.v70.values;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;

/**
 * Provides instances of object beans given representative lexical values,
 * saving values that don't exist yet. URIs are retrieved with uriValueFor.
 */
public final class ValueSupplier extends SimpleValueSupplier {

    /**
     * Every URI lookup in this class uses the anyURI profile.
     */
    private static final ValueTypeProfile URI_PROFILE =
        ProfileRegistry.profileFor("http://www.w3.org/2001/XMLSchema#anyURI");

    public ValueSupplier(final int items) {
        super(items);
    }

    /**
     * Saves the URI as a new value when it does not exist yet. The returned bean is then the one
     * reloaded from the database.
     */
    public UriBean uriValueFor(TypedLexicalValue tlv) {
        return (UriBean) valueFor(tlv, URI_PROFILE);
    }

    public UriBean uriValueFor(CUri uri) {
        return uriValueFor(TypedLexicalValue.forUri(uri));
    }


    /**
     * Like uriValueFor, but doesn't cause a new value
     * bean to be written out if it doesn't exist.
     */
    public Integer existingIdFor(final CUri uri) {
        // Returns null for an unknown URI and writes nothing. QueryBridge relies on this for
        // partitions.
        final ObjectBean b = existingValueFor(TypedLexicalValue.forUri(uri), URI_PROFILE);
        if (b != null) {
            return b.getId();
        }
        return null;
    }

    /**
     * This lookup never saves. It returns null when no value has this id.
     */
    public UriBean uriValueFor(Integer id) {
        return (UriBean) valueFor(id, URI_PROFILE);
    }

}
