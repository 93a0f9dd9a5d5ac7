package com.galvofen.wsf.modelstore.metadata;

/**
 * Metadata of a session instance.
 */
public interface IMetadataView {
	/** @return true when the instance may be neither changed nor deleted */
	boolean isReadOnly();
}
