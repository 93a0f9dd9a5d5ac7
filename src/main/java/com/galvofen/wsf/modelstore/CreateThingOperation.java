package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelException;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;

/**
 * Creates one instance in a session; a type left null means owl:Thing.
 */
public interface CreateThingOperation {
	/**
	 * @return the new instance
	 * @throws ModelException when it cannot be created
	 * @throws UnsupportedOperationException when the session or the store already holds the id
	 */
	IThing create() throws ModelException;

	/** @return the id */
	URI getThingUri();

	/** @return the id */
	CUri getThingCUri();

	/**
	 * @param type the ontology type
	 * @return this operation
	 */
	CreateThingOperation setOntType(URI type) throws IllegalStateException;

	/**
	 * @param type the ontology type
	 * @return this operation
	 */
	CreateThingOperation setOntType(CUri type) throws IllegalStateException;

	/**
	 * @param classWithAnnotation an interface bound to an ontology type
	 * @return this operation
	 */
	CreateThingOperation setOntType(Class classWithAnnotation) throws IllegalStateException;

	/** @return the ontology type, or null */
	URI getOntType();

	/** @return the ontology type, or null */
	CUri getOntTypeCUri();
}
