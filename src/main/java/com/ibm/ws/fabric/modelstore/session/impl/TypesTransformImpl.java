package com.ibm.ws.fabric.modelstore.session.impl;

import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.ws.fabric.triples.mappers.StorageJavaToRdf;
import com.ibm.ws.fabric.triples.mappers.StorageRdfToJava;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts property values between their stored form (typed lexical values) and Java values.
 */
public final class TypesTransformImpl {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final TypesTransformImpl INSTANCE = new TypesTransformImpl();
	private static final Map<String, Class> JAVA_TYPES = new HashMap<String, Class>();
	static {
		JAVA_TYPES.put(XSD + "string", String.class);
		JAVA_TYPES.put(XSD + "int", Integer.class);
		JAVA_TYPES.put(XSD + "long", Long.class);
		JAVA_TYPES.put(XSD + "float", Float.class);
		JAVA_TYPES.put(XSD + "double", Double.class);
		JAVA_TYPES.put(XSD + "boolean", Boolean.class);
		JAVA_TYPES.put(XSD + "anyURI", URI.class);
		JAVA_TYPES.put(XSD + "dateTime", Date.class);
		JAVA_TYPES.put(XSD + "date", java.sql.Date.class);
	}

	private TypesTransformImpl() {
	}

	/** @return the shared instance */
	public static TypesTransformImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * @param value a stored value
	 * @return its Java value: a String for a plain literal, an XsdPlain for one with a language,
	 *         the value itself for an xsd type without a Java class
	 */
	public Object toJava(TypedLexicalValue value) {
		Class target = null == value.getType() ? (null == value.getLanguage() ? String.class : XsdPlain.class)
				: JAVA_TYPES.get(value.getType());
		return null == target ? value : StorageRdfToJava.getInstance().convert(value, target);
	}

	/**
	 * @param value a Java value; an IThing is stored as a reference to it
	 * @param range the property's range: an xsd range decides the stored type, otherwise the
	 *        value's class does
	 * @return the stored form
	 */
	public TypedLexicalValue toRaw(Object value, CUri range) {
		if (value instanceof IThing) {
			return TypedLexicalValue.forUri(((IThing) value).getURI());
		}
		StorageJavaToRdf j2r = StorageJavaToRdf.getInstance();
		String type = null != range && range.toString().startsWith(XSD) ? range.toString()
				: j2r.typicalTargetType(value.getClass());
		return (TypedLexicalValue) j2r.convert(value, type);
	}
}
