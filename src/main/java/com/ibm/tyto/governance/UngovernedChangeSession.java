package com.ibm.tyto.governance;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;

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
}
