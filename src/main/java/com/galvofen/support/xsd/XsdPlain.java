package com.galvofen.support.xsd;

import java.io.Serializable;

/**
 * An RDF plain literal: a lexical form with a language.
 */
public final class XsdPlain implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _lexical;
	private final String _language;

	private XsdPlain(String lexical, String language) {
		_lexical = lexical;
		_language = language;
	}

	/**
	 * @param lexical the text
	 * @param language the language tag, or null
	 * @return the plain literal
	 */
	public static XsdPlain create(String lexical, String language) {
		return new XsdPlain(lexical, language);
	}

	/** @return the text */
	public String getLexical() {
		return _lexical;
	}

	/** @return the language tag, or null */
	public String getLanguage() {
		return _language;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XsdPlain)) {
			return false;
		}
		XsdPlain p = (XsdPlain) o;
		return String.valueOf(_lexical).equals(String.valueOf(p._lexical))
				&& String.valueOf(_language).equals(String.valueOf(p._language));
	}

	@Override
	public int hashCode() {
		return String.valueOf(_lexical).hashCode() * 31 + String.valueOf(_language).hashCode();
	}

	@Override
	public String toString() {
		return null == _language ? _lexical : _lexical + "@" + _language;
	}
}
