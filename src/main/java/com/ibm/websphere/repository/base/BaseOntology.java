package com.ibm.websphere.repository.base;

import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;

/**
 * Terms of the base ontology.
 */
public final class BaseOntology {
	private static final String NAMESPACE = "http://www.ibm.com/xmlns/prod/websphere/repository/base#";

	private BaseOntology() {
	}

	/**
	 * Properties of the base ontology.
	 */
	public static final class Properties {
		/** Links a subject to the namespace of the ontology that defines it. */
		public static final CUri ONTOLOGY_CURI = CUri.create(NAMESPACE + "ontology");
		/** The containment property; its subproperties name contained objects. */
		public static final URI CONTAINS_URI = URI.create(NAMESPACE + "contains");

		private Properties() {
		}
	}
}
