package com.ibm.tyto.ontology.binding;

import com.galvofen.wsf.support.uri.CUri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Reads the ontology type that a Java interface is bound to through {@link OntType}.
 */
public final class OntologyInterfaceBinding {

	/**
	 * Binds an interface to the ontology class (full URI) whose instances it represents.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface OntType {
		/** @return the URI of the ontology class */
		String value();
	}

	private OntologyInterfaceBinding() {
	}

	/**
	 * @param classWithAnnotation an interface carrying {@link OntType}
	 * @return the bound ontology type, or null when the class carries no binding
	 */
	public static CUri getOntTypeCUri(Class classWithAnnotation) {
		OntType binding = (OntType) classWithAnnotation.getAnnotation(OntType.class);
		return null == binding ? null : CUri.create(binding.value());
	}
}
