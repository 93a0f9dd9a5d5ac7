package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;

/**
 * Reads the stored properties of instances.
 */
public interface RawObjectSource {
	/**
	 * @param id an instance id
	 * @return its properties; empty when the store does not hold it
	 */
	RawObject loadById(CUri id);
}
