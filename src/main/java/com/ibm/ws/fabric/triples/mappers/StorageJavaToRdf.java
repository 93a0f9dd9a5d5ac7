package com.ibm.ws.fabric.triples.mappers;

import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Converts the Java values of the store into typed lexical values.
 */
public final class StorageJavaToRdf {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final StorageJavaToRdf INSTANCE = new StorageJavaToRdf();
	private static final Map<Class, String> TYPICAL = new HashMap<Class, String>();
	static {
		TYPICAL.put(Integer.class, XSD + "int");
		TYPICAL.put(Long.class, XSD + "long");
		TYPICAL.put(Float.class, XSD + "float");
		TYPICAL.put(Double.class, XSD + "double");
		TYPICAL.put(String.class, XSD + "string");
		TYPICAL.put(Boolean.class, XSD + "boolean");
		TYPICAL.put(URI.class, XSD + "anyURI");
		TYPICAL.put(CUri.class, XSD + "anyURI");
		TYPICAL.put(Date.class, XSD + "dateTime");
		TYPICAL.put(java.sql.Timestamp.class, XSD + "dateTime");
		TYPICAL.put(java.sql.Date.class, XSD + "date");
	}

	private StorageJavaToRdf() {
	}

	/**
	 * @return the shared instance
	 */
	public static StorageJavaToRdf getInstance() {
		return INSTANCE;
	}

	/**
	 * @param cls a Java value class
	 * @return the xsd type its values usually take, or null when none is known
	 */
	public String typicalTargetType(Class cls) {
		return TYPICAL.get(cls);
	}

	/**
	 * Gives the typed lexical value of a Java value. A typed lexical value is returned as it is; an
	 * XsdPlain, or any value with a null type, becomes a plain literal (an empty language counts
	 * as none). Dates take the xsd:date or xsd:dateTime lexical form, xsd:dateTime in UTC.
	 *
	 * @param value the Java value, or its lexical form
	 * @param xsdType the xsd type URI wanted, or null for a plain literal
	 * @return a TypedLexicalValue
	 */
	public Object convert(Object value, String xsdType) {
		if (value instanceof TypedLexicalValue) {
			return value;
		}
		if (value instanceof XsdPlain) {
			XsdPlain plain = (XsdPlain) value;
			String language = plain.getLanguage();
			return TypedLexicalValue.create(plain.getLexical(), null,
					null == language || language.length() == 0 ? null : language);
		}
		String lexical;
		if (value instanceof Date && null != xsdType) {
			SimpleDateFormat format;
			if (xsdType.equals(XSD + "date")) {
				format = new SimpleDateFormat("yyyy-MM-dd");
			} else {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			lexical = format.format((Date) value);
		} else if (value instanceof Float || value instanceof Double) {
			lexical = value.toString().replace("Infinity", "INF");
		} else {
			lexical = String.valueOf(value);
		}
		return TypedLexicalValue.create(lexical, xsdType, null);
	}
}
