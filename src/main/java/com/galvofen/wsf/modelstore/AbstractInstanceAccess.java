package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Base of sessions: holds the model store the session works on.
 */
public abstract class AbstractInstanceAccess implements InstanceAccess {
	private final ModelAccess _store;

	/**
	 * @param store the model store
	 */
	protected AbstractInstanceAccess(ModelAccess store) {
		_store = store;
	}

	/** @return the model store */
	protected ModelAccess modelAccess() {
		return _store;
	}

	/** @return the metadata at the session version */
	protected MetadataRegistry metadata() {
		return _store.getMetadataRegistry(getSessionVersion());
	}

	/**
	 * @param featureType a feature type
	 * @return the feature of the model store
	 */
	public <T> T getFeature(Class<T> featureType) {
		return _store.getFeature(featureType);
	}

	/** {@inheritDoc} */
	public IThing load(CUri id) {
		return createLoadOperation(id).load();
	}
}
