package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelException;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;

/**
 * Loads one instance in a session; a type left null means owl:Thing.
 */
public interface LoadThingOperation {
	/**
	 * @return the instance; when it need not exist, an unknown id gives a new instance
	 * @throws ModelException (NotFoundException) when it must exist and does not
	 */
	IThing load() throws ModelException;

	/** @return the id */
	URI getThingUri();

	/**
	 * @param type the ontology type
	 * @return this operation
	 */
	LoadThingOperation setOntType(URI type) throws IllegalStateException;

	/**
	 * @param type the ontology type
	 * @return this operation
	 */
	LoadThingOperation setOntType(CUri type) throws IllegalStateException;

	/** @return the ontology type, or null */
	URI getOntType();

	/**
	 * @param mustExist true to fail on an id the store does not hold
	 * @return this operation
	 */
	LoadThingOperation setMustExist(boolean mustExist) throws IllegalStateException;

	/** @return whether the instance must exist */
	boolean getMustExist();
}
