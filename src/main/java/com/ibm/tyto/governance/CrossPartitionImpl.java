package com.ibm.tyto.governance;

import com.ibm.tyto.feature.FeatureUnsupportedException;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.impl.SimpleModelAccessImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of operations across a working and a runtime store: holds both stores, a document access
 * over the working store, and features by type.
 */
public abstract class CrossPartitionImpl {
	private final TripleStore _workingTripleStore;
	private final TripleStore _runtimeTripleStore;
	private final SimpleModelAccessImpl _workingDocAccess = new SimpleModelAccessImpl();
	private final Map<Class<?>, Object> _features = new HashMap<Class<?>, Object>();

	/**
	 * @param wts the working store
	 * @param rts the runtime store
	 */
	public CrossPartitionImpl(TripleStore wts, TripleStore rts) {
		_workingTripleStore = wts;
		_runtimeTripleStore = rts;
		_workingDocAccess.setTripleStore(wts);
	}

	/**
	 * @return the working store
	 */
	public TripleStore getWorkingTripleStore() {
		return _workingTripleStore;
	}

	/**
	 * @return the runtime store
	 */
	public TripleStore getRuntimeTripleStore() {
		return _runtimeTripleStore;
	}

	/**
	 * @return the document access over the working store
	 */
	public DocumentAccess getWorkingDocAccess() {
		return _workingDocAccess;
	}

	/**
	 * Registers a feature, replacing any of the same type.
	 */
	protected synchronized <T> void registerFeature(Class<T> type, T feature) {
		_features.put(type, feature);
	}

	/**
	 * @return the feature registered for the type
	 * @throws FeatureUnsupportedException if none is registered
	 */
	public synchronized <T> T getFeature(Class<T> type) throws FeatureUnsupportedException {
		final Object feature = _features.get(type);
		if (null == feature) {
			throw new FeatureUnsupportedException("No feature " + type.getName());
		}
		return type.cast(feature);
	}
}
