package com.galvofen.framework.model.metadata;

import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.Set;

/**
 * What the schema says about a class: its super- and subclasses through rdfs:subClassOf.
 */
public class ClassInfo {
    private final CUri _type;
    private final Set<URI> _superClasses;
    private final Set<URI> _subClasses;

    ClassInfo(CUri type, Set<URI> superClasses, Set<URI> subClasses) {
        _type = type;
        _superClasses = superClasses;
        _subClasses = subClasses;
    }

    /** @return the URI of the class */
    public CUri getTypeCUri() {
        return _type;
    }

    /** @return every direct and indirect superclass, the class itself excluded */
    public Set<URI> getAllSuperClasses() {
        return _superClasses;
    }

    /** @return every direct and indirect subclass, the class itself excluded */
    public Set<URI> getAllSubClasses() {
        return _subClasses;
    }
}
