package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Gives the session's instance for an id.
 */
public interface ThingManager {
	/**
	 * @param id an instance id
	 * @return the session's instance for it
	 */
	IThing forId(CUri id);

	/** @return the interface family of the session */
	InterfaceFamily getInterfaceFamily();
}
