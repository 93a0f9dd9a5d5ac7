package com.galvofen.support.rdf;

import com.galvofen.wsf.support.uri.CUri;

/**
 * URIs of OWL types.
 */
public final class OwlTypeUris {
	/** owl:Thing, the type of every individual. */
	public static final CUri OWL_THING_CURI = CUri.create("http://www.w3.org/2002/07/owl#Thing");

	private OwlTypeUris() {
	}
}
