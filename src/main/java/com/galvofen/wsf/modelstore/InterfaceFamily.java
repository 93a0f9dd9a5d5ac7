package com.galvofen.wsf.modelstore;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;

/**
 * Says which Java interfaces the instances of an ontology type implement besides the session's
 * own ones.
 */
public interface InterfaceFamily {
	/**
	 * @param typeUri an ontology type
	 * @return the interfaces bound to it (possibly none)
	 */
	Collection<Class<?>> interfacesFor(CUri typeUri);
}
