package com.ibm.tyto.governance;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;

/**
 * Change session on a governed store; its session commits are journaled into change sets.
 */
public class GovernedChangeSession extends ChangeSession {

	/**
	 * @param store the store the session changes
	 * @param access the document access over store
	 */
	public GovernedChangeSession(TripleStore store, DocumentAccess access) {
		super(store, access);
	}
}
