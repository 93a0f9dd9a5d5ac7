package com.ibm.tyto.governance;

import com.ibm.ws.fabric.support.security.Privileged;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.ResourceListedInterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreInternal;

import java.net.URI;
import java.util.Collection;

/**
 * Base class for change sessions. Concrete subclasses handle governed and
 * ungoverned triple stores differently.
 */
public abstract class ChangeSession implements OCPImportSession {

	private TripleStore _tripleStore;
	private DocumentAccess _documentAccess;
	private boolean _hasBegun = false;
	private Long _startVersion;

	public ChangeSession(TripleStore store, DocumentAccess access) {
		super();
		_tripleStore = store;
		_documentAccess = access;
	}

	public static OCPImportSession create(TripleStore store,
			DocumentAccess access, boolean complex) {
		// The store must be a TripleStoreInternal; any other TripleStore fails this cast with a
		// ClassCastException.
		boolean isGoverned = ((TripleStoreInternal) store).isGoverned();
		/*
		 * Use the complex change session implementation for governed ontology
		 * sets
		 */
		if (complex && isGoverned)
			return new GovernedChangeSession(store, access);

		/*
		 * if complex, but store is not governed, just import without governance
		 * changes non-complex (single object) changes can be applied without a
		 * change set (even if governance is enabled)
		 */
		return new UngovernedChangeSession(store, access);
	}

	@Override
	public Long start() {
		// A session can be started only once until end() runs. rollback() calls end(), so a
		// rolled-back session can be started again.
		if (_hasBegun) {
			throw new UnsupportedOperationException(
					"This change has already begun");
		}

		// The version is captured before begin() so that rollback() returns the store to its exact
		// state at start.
		_startVersion = _tripleStore.getCurrentVersion();
		begin();
		return _startVersion;
	}

	@Override
	public void rollback() {
		// This reverts to the version recorded by start(), so start() must have run first.
		_tripleStore.revertToVersion(_startVersion);
		end();
	}

	protected void begin() {
		_hasBegun = true;
	}

	protected void end() {
		_hasBegun = false;
	}

	@Override
	public void setChangeLabel(String label) {

	}

	@Override
	public void setLockedObjects(Collection<CUri> lockedObjects) {

	}

	@Override
	public void setUserId(String userid) {

	}

	@Override
	public void addAffectedOntology(CUri ontologyUri) {

	}

	@Override
	public InstanceAccess session() {
		// The session's interfaces are listed in a resource file that is loaded through this
		// class's class loader.
		return _documentAccess.asModelAccess().createSession(
				-1L,
				SessionMode.READ_WRITE_SESSION,
				new ResourceListedInterfaceFamily(Privileged
						.getClassLoader(ChangeSession.class),
						"com/ibm/tyto/governance/gov-interfaces.txt", URI
								.create("http://www.ibm.com/xmlns/prod/websphere/repository/base-inst#")));
	}

	/**
	 * @return the _documentAccess
	 */
	public DocumentAccess documentAccess() {
		return _documentAccess;
	}

	/**
	 * @return the _tripleStore
	 */
	public TripleStore tripleStore() {
		return _tripleStore;
	}

}
