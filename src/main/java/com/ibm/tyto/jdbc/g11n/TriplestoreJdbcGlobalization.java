package com.ibm.tyto.jdbc.g11n;

import com.ibm.ws.fabric.support.g11n.Translations;

/**
 * Messages of the JDBC triple store.
 */
public final class TriplestoreJdbcGlobalization {
	private static final Translations TRANSLATIONS = new Translations("com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization");

	private TriplestoreJdbcGlobalization() {
	}

	/** @return the translations of this bundle */
	public static Translations getTranslations() {
		return TRANSLATIONS;
	}
}
