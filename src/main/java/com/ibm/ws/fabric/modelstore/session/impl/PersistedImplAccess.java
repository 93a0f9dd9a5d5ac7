package com.ibm.ws.fabric.modelstore.session.impl;

import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;
import com.ibm.ws.fabric.modelstore.session.instances.SimplePersistenceHost;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;
import com.ibm.ws.fabric.modelstore.session.providers.RawObjectSource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The instance states of a session, by id.
 */
public final class PersistedImplAccess {
	private final SimplePersistenceHost _host;
	private final RawObjectSource _source;
	private final MetadataForInstanceAccess _metadata;
	private final CreatedAndModifiedLoader _dates;
	private final Map<CUri, PersistedImpl> _entries;
	/**
	 * States a copy restores into its entries when it is first used, or null. The entries
	 * themselves are shared, so the instances handed out stay bound to them.
	 */
	private Map<PersistedImpl, PersistedImpl> _snapshots;

	private PersistedImplAccess(SimplePersistenceHost host, RawObjectSource source,
			MetadataForInstanceAccess metadata, CreatedAndModifiedLoader dates,
			Map<CUri, PersistedImpl> entries, Map<PersistedImpl, PersistedImpl> snapshots) {
		_host = host;
		_source = source;
		_metadata = metadata;
		_dates = dates;
		_entries = entries;
		_snapshots = snapshots;
	}

	/**
	 * @param host what the session's instances share
	 * @param source reads stored values
	 * @param metadata the session's metadata
	 * @param dates reads the creation and modification dates of the states
	 * @return an empty access
	 */
	public static PersistedImplAccess create(SimplePersistenceHost host, RawObjectSource source,
			MetadataForInstanceAccess metadata, CreatedAndModifiedLoader dates) {
		return new PersistedImplAccess(host, source, metadata, dates, new LinkedHashMap<CUri, PersistedImpl>(),
				null);
	}

	/**
	 * A copy that, once it is used, puts every entry back into the state it has now and forgets
	 * entries added later; until then the original may go on changing them.
	 *
	 * @param access the access to copy
	 * @return the copy
	 */
	public static PersistedImplAccess copy(PersistedImplAccess access) {
		Map<PersistedImpl, PersistedImpl> snapshots = new HashMap<PersistedImpl, PersistedImpl>();
		for (PersistedImpl p : access.entries().values()) {
			snapshots.put(p, p.copy());
		}
		return new PersistedImplAccess(access._host, access._source, access._metadata, access._dates,
				new LinkedHashMap<CUri, PersistedImpl>(access._entries), snapshots);
	}

	private Map<CUri, PersistedImpl> entries() {
		if (null != _snapshots) {
			for (Map.Entry<PersistedImpl, PersistedImpl> e : _snapshots.entrySet()) {
				e.getKey().restore(e.getValue());
			}
			_snapshots = null;
		}
		return _entries;
	}

	/**
	 * @param id an id
	 * @return its state, or null when the session has not seen it
	 */
	public PersistedImpl get(CUri id) {
		return entries().get(id);
	}

	/**
	 * Gives the state of an id, reading it from the store the first time. A gone instance (not
	 * stored, or deleted and committed, or a cancelled creation) becomes new with the type; one
	 * being deleted is returned as it is.
	 *
	 * @param id an id
	 * @param type the ontology type for a new instance
	 * @return its state
	 */
	public PersistedImpl load(CUri id, CUri type) {
		PersistedImpl p = entries().get(id);
		if (null == p) {
			p = new PersistedImpl(_host, _metadata, _dates, id, type);
			p.refresh(_source.loadById(id));
			_entries.put(id, p);
		}
		if (!p.isExists() && !p.isDeleting()) {
			p.revive(type);
		}
		return p;
	}

	/** @return every state */
	public Set<PersistedImpl> getAll() {
		return new LinkedHashSet<PersistedImpl>(entries().values());
	}

	/** @return true when no state has a change to commit */
	public boolean isEmpty() {
		for (PersistedImpl p : entries().values()) {
			if (!p.toLegacyOperations().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads every state again, after a commit.
	 *
	 * @param source reads stored values
	 */
	public void refreshToModified(RawObjectSource source) {
		for (PersistedImpl p : entries().values()) {
			p.refresh(source.loadById(p.getObjectId()));
		}
	}
}
