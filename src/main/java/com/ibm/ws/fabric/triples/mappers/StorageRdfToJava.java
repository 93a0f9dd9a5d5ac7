package com.ibm.ws.fabric.triples.mappers;

import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.support.types.FamilyMapper;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Converts typed lexical values into the Java values of the store.
 */
public final class StorageRdfToJava implements FamilyMapper {
	private static final StorageRdfToJava INSTANCE = new StorageRdfToJava();
	private final DatatypeFactory _datatypes;

	private StorageRdfToJava() {
		try {
			_datatypes = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the shared instance
	 */
	public static StorageRdfToJava getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses the lexical form into Integer, Long, Float, Double, Boolean, String, URI, CUri, a
	 * date class (java.util.Date, java.sql.Date, java.sql.Timestamp; a lexical form without a
	 * time zone is read in the local one), XsdPlain (only for a value with a language) or
	 * TypedLexicalValue (the value itself). A malformed lexical form throws
	 * IllegalArgumentException.
	 *
	 * @throws UnsupportedOperationException for any other target
	 */
	public Object convert(TypedLexicalValue value, Class target) {
		String lexical = value.getLexicalForm();
		String number = lexical.trim().replace("INF", "Infinity");
		if (target == TypedLexicalValue.class) {
			return value;
		} else if (target == String.class) {
			return lexical;
		} else if (target == Integer.class) {
			return Integer.valueOf(number);
		} else if (target == Long.class) {
			return Long.valueOf(number);
		} else if (target == Float.class) {
			return Float.valueOf(number);
		} else if (target == Double.class) {
			return Double.valueOf(number);
		} else if (target == Boolean.class) {
			if ("true".equals(number) || "1".equals(number)) {
				return Boolean.TRUE;
			} else if ("false".equals(number) || "0".equals(number)) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Not an xsd:boolean: " + lexical);
		} else if (target == URI.class) {
			return URI.create(lexical);
		} else if (target == CUri.class) {
			return CUri.create(lexical);
		} else if (target == XsdPlain.class && null != value.getLanguage()) {
			return XsdPlain.create(lexical, value.getLanguage());
		} else if (target == Date.class || target == java.sql.Date.class || target == java.sql.Timestamp.class) {
			long millis = _datatypes.newXMLGregorianCalendar(lexical.trim()).toGregorianCalendar().getTimeInMillis();
			return target == Date.class ? new Date(millis)
					: target == java.sql.Date.class ? new java.sql.Date(millis) : new java.sql.Timestamp(millis);
		}
		throw new UnsupportedOperationException("Cannot convert " + value + " to " + target.getName());
	}
}
