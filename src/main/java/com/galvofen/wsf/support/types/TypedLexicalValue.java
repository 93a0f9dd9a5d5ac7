package com.galvofen.wsf.support.types;

import com.galvofen.wsf.support.uri.CUri;

import java.io.Serializable;
import java.net.URI;

/**
 * An RDF literal or URI reference as a lexical form with an optional XSD type URI and an optional
 * language. Type strings are interned, so they can be compared by reference.
 */
public final class TypedLexicalValue implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

	private final String _lexicalForm;
	private final String _type;
	private final String _language;

	private TypedLexicalValue(String lexicalForm, String type, String language) {
		_lexicalForm = lexicalForm;
		_type = null == type ? null : type.intern();
		_language = language;
	}

	/**
	 * @param lexicalForm the lexical form
	 * @param type the XSD type URI, or null for a plain literal
	 * @param language the language of a plain literal, or null
	 * @return the value
	 */
	public static TypedLexicalValue create(String lexicalForm, String type, String language) {
		return new TypedLexicalValue(lexicalForm, type, language);
	}

	/**
	 * @param uri a URI reference
	 * @return the value of type xsd:anyURI for it
	 */
	public static TypedLexicalValue forUri(CUri uri) {
		return new TypedLexicalValue(uri.toString(), ANY_URI, null);
	}

	/**
	 * @param uri a URI reference
	 * @return the value of type xsd:anyURI for it
	 */
	public static TypedLexicalValue forUri(URI uri) {
		return new TypedLexicalValue(uri.toString(), ANY_URI, null);
	}

	/** @return the lexical form */
	public String getLexicalForm() {
		return _lexicalForm;
	}

	/** @return the XSD type URI, or null for a plain literal */
	public String getType() {
		return _type;
	}

	/** @return the language, or null */
	public String getLanguage() {
		return _language;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TypedLexicalValue)) {
			return false;
		}
		TypedLexicalValue t = (TypedLexicalValue) o;
		return eq(_lexicalForm, t._lexicalForm) && eq(_type, t._type) && eq(_language, t._language);
	}

	private static boolean eq(Object a, Object b) {
		return null == a ? null == b : a.equals(b);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * String.valueOf(_lexicalForm).hashCode() + String.valueOf(_type).hashCode())
				+ String.valueOf(_language).hashCode();
	}

	@Override
	public String toString() {
		return '"' + _lexicalForm + '"' + (null != _language ? "@" + _language : "")
				+ (null != _type ? "^^<" + _type + ">" : "");
	}
}
