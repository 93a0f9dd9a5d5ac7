package com.ibm.ws.fabric.modelstore.session.configure;

import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.ibm.ws.fabric.modelstore.session.impl.InstanceAccessImpl;

/**
 * Builds sessions.
 */
public final class InstanceAccessBuilder {
	private InstanceAccessBuilder() {
	}

	/**
	 * @param store the model store
	 * @param mode the session mode (every session reads and writes)
	 * @param family the interface family
	 * @param version the version the session reads
	 * @return the session
	 */
	public static InstanceAccess build(ModelAccess store, SessionMode mode, InterfaceFamily family, long version) {
		return InstanceAccessImpl.create(store, family, version);
	}
}
