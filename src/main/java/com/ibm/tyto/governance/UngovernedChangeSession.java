package com.ibm.tyto.governance;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.ibm.ws.fabric.modelstore.session.impl.InstanceAccessImpl;

/**
 * Change session on an ungoverned store, or for changes applied without a change set.
 */
public class UngovernedChangeSession extends ChangeSession {

	/**
	 * @param store the store the session changes
	 * @param access the document access over store
	 */
	public UngovernedChangeSession(TripleStore store, DocumentAccess access) {
		super(store, access);
	}

	/** @return a new read-write session whose commits go into the store without a change set */
	@Override
	public InstanceAccess session() {
		final InstanceAccessImpl session = (InstanceAccessImpl) super.session();
		return new InstanceAccessImpl(documentAccess().asModelAccess(), session.family(),
				session.getSessionVersion()) {
			@Override
			protected boolean isGoverned() {
				return false;
			}
		};
	}
}
