package com.galvofen.wsf.model;

import com.ibm.tyto.ontology.binding.OntologyInterfaceBinding.OntType;

import java.net.URI;

/**
 * The root interface of every instance a session hands out; it stands for owl:Thing.
 */
@OntType("http://www.w3.org/2002/07/owl#Thing")
public interface IThing {
	/** @return the URI that identifies this instance */
	URI getURI();
}
