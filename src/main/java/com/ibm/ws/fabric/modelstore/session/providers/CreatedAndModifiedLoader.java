package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

/**
 * Reads when instances were created and last modified.
 */
public interface CreatedAndModifiedLoader {
	/**
	 * @param id an instance id
	 * @return when it was created, or null
	 */
	Date getCreatedDate(CUri id);

	/**
	 * @param id an instance id
	 * @return when it was last modified, or null
	 */
	Date getModifiedDate(CUri id);
}
