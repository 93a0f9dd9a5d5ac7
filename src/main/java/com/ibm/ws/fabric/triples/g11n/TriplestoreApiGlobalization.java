package com.ibm.ws.fabric.triples.g11n;

import com.ibm.ws.fabric.support.g11n.Translations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Messages and logs of the triple store API.
 */
public final class TriplestoreApiGlobalization {
	private static final Translations TRANSLATIONS = new Translations("com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization");

	private TriplestoreApiGlobalization() {
	}

	/** @return the translations of this bundle */
	public static Translations getTranslations() {
		return TRANSLATIONS;
	}

	/**
	 * @param cls the class that logs
	 * @return its log
	 */
	public static Log getLog(Class cls) {
		return LogFactory.getLog(cls);
	}
}
