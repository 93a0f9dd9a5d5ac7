package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.framework.model.metadata.ClassInfo;
import com.galvofen.framework.model.metadata.PropertyInfo;
import com.galvofen.wsf.support.uri.CUri;

/**
 * The metadata a session's instances need, at the session version.
 */
public interface MetadataForInstanceAccess {
	/**
	 * @param propertyUri a property
	 * @return its single range type, or null
	 */
	CUri getRange(CUri propertyUri);

	/**
	 * @param propertyUri a property
	 * @return true when its values are instances
	 */
	boolean isObjectProperty(CUri propertyUri);

	/**
	 * @param propertyUri a property
	 * @return true when it holds at most one value
	 */
	boolean isFunctional(CUri propertyUri);

	/**
	 * @param typeUri an ontology class
	 * @return its metadata
	 */
	ClassInfo getClassInfo(CUri typeUri);

	/**
	 * @param propertyName a property
	 * @return its metadata
	 */
	PropertyInfo getPropertyInfo(CUri propertyName);
}
