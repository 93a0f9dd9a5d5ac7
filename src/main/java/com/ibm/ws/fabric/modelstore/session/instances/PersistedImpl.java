package com.ibm.ws.fabric.modelstore.session.instances;

import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one instance in a session: its stored (original) and its current property values,
 * and whether it is new, loaded, being deleted or gone. The difference becomes change operations.
 * <ul>
 * <li>new: exists and creating; the commit asserts its type and values</li>
 * <li>loaded: exists; the commit retracts removed and asserts added values</li>
 * <li>being deleted: deleting; the commit retracts every stored value</li>
 * <li>gone: none of these; the commit does nothing</li>
 * </ul>
 */
public final class PersistedImpl implements IPersistedInternal {
	private static final CUri RDF_TYPE = CUri.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");

	private final SimplePersistenceHost _host;
	private final MetadataForInstanceAccess _metadata;
	private final CreatedAndModifiedLoader _dates;
	private final CUri _id;
	private CUri _type;
	private boolean _exists;
	private boolean _creating;
	private boolean _deleting;
	private boolean _readOnly;
	private Map<CUri, Set<TypedLexicalValue>> _original = new LinkedHashMap<CUri, Set<TypedLexicalValue>>();
	private Map<CUri, Set<TypedLexicalValue>> _current = new LinkedHashMap<CUri, Set<TypedLexicalValue>>();

	/**
	 * A gone instance without values.
	 *
	 * @param host what the session's instances share
	 * @param metadata the session's metadata
	 * @param dates reads the creation and modification dates
	 * @param id the id
	 * @param type the ontology type
	 */
	public PersistedImpl(SimplePersistenceHost host, MetadataForInstanceAccess metadata,
			CreatedAndModifiedLoader dates, CUri id, CUri type) {
		_host = host;
		_metadata = metadata;
		_dates = dates;
		_id = id;
		_type = type;
	}

	/**
	 * Takes the stored values as original and current ones: the instance is loaded, or gone when
	 * the store does not hold it. A stored rdf:type becomes the type; else the type is kept, as is
	 * the read-only mark.
	 *
	 * @param raw the stored values
	 */
	public void refresh(RawObject raw) {
		Set<TypedLexicalValue> types = raw.getProperties().get(RDF_TYPE);
		if (null != types && !types.isEmpty()) {
			_type = CUri.create(types.iterator().next().getLexicalForm());
		}
		_original = copy(raw.getProperties());
		_current = copy(raw.getProperties());
		_exists = !raw.isEmpty();
		_creating = false;
		_deleting = false;
	}

	/**
	 * Makes a gone instance new, without values.
	 *
	 * @param type its ontology type
	 */
	public void revive(CUri type) {
		_type = type;
		_exists = true;
		_creating = true;
		_current.clear();
	}

	/** @return a detached copy of the state */
	public PersistedImpl copy() {
		PersistedImpl copy = new PersistedImpl(_host, _metadata, _dates, _id, _type);
		copy.restore(this);
		return copy;
	}

	/**
	 * @param from a state to take over (copied)
	 */
	public void restore(PersistedImpl from) {
		_type = from._type;
		_exists = from._exists;
		_creating = from._creating;
		_deleting = from._deleting;
		_readOnly = from._readOnly;
		_original = copy(from._original);
		_current = copy(from._current);
	}

	private static Map<CUri, Set<TypedLexicalValue>> copy(Map<CUri, Set<TypedLexicalValue>> values) {
		Map<CUri, Set<TypedLexicalValue>> copy = new LinkedHashMap<CUri, Set<TypedLexicalValue>>();
		for (Map.Entry<CUri, Set<TypedLexicalValue>> e : values.entrySet()) {
			copy.put(e.getKey(), new LinkedHashSet<TypedLexicalValue>(e.getValue()));
		}
		return copy;
	}

	/** @return this */
	public PersistedImpl asPersistedObjectImpl() {
		return this;
	}

	/** @return the ontology type the session sees the instance as */
	public CUri getType() {
		return _type;
	}

	/**
	 * Changes the type; a new instance is created with it.
	 *
	 * @param type the ontology type
	 */
	public void retype(CUri type) {
		_type = type;
	}

	/** @return true while the instance is new or loaded */
	public boolean isExists() {
		return _exists;
	}

	/** {@inheritDoc} */
	public boolean isCreating() {
		return _creating;
	}

	/** {@inheritDoc} */
	public boolean isDeleting() {
		return _deleting;
	}

	/** {@inheritDoc} */
	public boolean isReadOnly() {
		return _readOnly;
	}

	/** Marks the instance read-only for the rest of the session. */
	public void markReadOnly() {
		_readOnly = true;
	}

	/** {@inheritDoc} */
	public CUri getObjectId() {
		return _id;
	}

	/** {@inheritDoc} */
	public URI getURI() {
		return _id.asUri();
	}

	/** {@inheritDoc} */
	public Date getCreatedDate() {
		return _dates.getCreatedDate(_id);
	}

	/** {@inheritDoc} */
	public Date getModifiedDate() {
		return _dates.getModifiedDate(_id);
	}

	/**
	 * Marks a new or loaded instance deleted and tells the listener, which deletes what it
	 * contains. A new instance is gone afterwards; others are left alone.
	 */
	public void delete() {
		if (!_exists) {
			return;
		}
		_exists = false;
		_deleting = true;
		_host.getListener().deleted(this);
		if (_creating) {
			_creating = false;
			_deleting = false;
			_current.clear();
		}
	}

	/** {@inheritDoc} */
	public Object getProperty(URI property) {
		CUri p = CUri.create(property);
		Set<TypedLexicalValue> values = _current.get(p);
		boolean isObject = _metadata.isObjectProperty(p);
		List<Object> out = new ArrayList<Object>();
		if (null != values) {
			for (TypedLexicalValue v : values) {
				out.add(isObject ? _host.getThingManager().forId(CUri.create(v.getLexicalForm()))
						: _host.getTransform().toJava(v));
			}
		}
		if (_metadata.isFunctional(p)) {
			return out.isEmpty() ? null : out.get(0);
		}
		return out;
	}

	/** {@inheritDoc} */
	public void setProperty(URI property, Object value) {
		CUri p = CUri.create(property);
		Collection<?> values = null == value ? Collections.emptySet()
				: value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
		CUri range = _metadata.getRange(p);
		Set<TypedLexicalValue> raw = new LinkedHashSet<TypedLexicalValue>();
		for (Object v : values) {
			raw.add(_host.getTransform().toRaw(v, range));
		}
		if (raw.isEmpty()) {
			_current.remove(p);
		} else {
			_current.put(p, raw);
		}
	}

	/**
	 * @return the operations that bring the store to this state
	 */
	public List<ChangeOperation> toLegacyOperations() {
		List<ChangeOperation> ops = new ArrayList<ChangeOperation>();
		if (_deleting && !_creating) {
			addAll(ops, _original, null, false);
		} else if (_exists) {
			if (_creating) {
				ops.add(ChangeOperation.assertArc(_id, RDF_TYPE, TypedLexicalValue.forUri(_type)));
			}
			addAll(ops, _original, _current, false);
			addAll(ops, _current, _original, true);
		}
		return ops;
	}

	/**
	 * Adds an operation for each value of from that is not in except. A changed functional
	 * property is retracted whatever its stored value, also when none was read, so a commit
	 * applied after another one leaves it the one value set here.
	 */
	private void addAll(List<ChangeOperation> ops, Map<CUri, Set<TypedLexicalValue>> from,
			Map<CUri, Set<TypedLexicalValue>> except, boolean isAssert) {
		for (Map.Entry<CUri, Set<TypedLexicalValue>> e : from.entrySet()) {
			Set<TypedLexicalValue> others = null == except ? null : except.get(e.getKey());
			if (!isAssert && null != except && !e.getValue().equals(others)
					&& _metadata.isFunctional(e.getKey())) {
				ops.add(ChangeOperation.retractArc(_id, e.getKey(), null));
				continue;
			}
			if (isAssert && null == others && !_creating && _metadata.isFunctional(e.getKey())) {
				ops.add(ChangeOperation.retractArc(_id, e.getKey(), null));
			}
			for (TypedLexicalValue v : e.getValue()) {
				if (null == others || !others.contains(v)) {
					ops.add(isAssert ? ChangeOperation.assertArc(_id, e.getKey(), v)
							: ChangeOperation.retractArc(_id, e.getKey(), v));
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Thing(" + _id + ")";
	}
}
