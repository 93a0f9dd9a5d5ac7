package com.galvofen.wsf.support.spring.dbversion;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.ibm.ws.fabric.triples.mappers.StorageJavaToRdf;
import com.ibm.ws.fabric.triples.mappers.StorageRdfToJava;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * The databases the store runs on, with the SQL features that differ between them.
 */
public enum DatabaseTypeEnum {
	/** Embedded Derby: keys come from sequence tables, not from the database. */
	DERBY(false, false, false),
	/** MySQL: auto-increment keys; string literals treat the backslash as an escape. */
	MYSQL(false, true, true);

	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final List<String> NUMERIC = Arrays.asList(XSD + "int", XSD + "long", XSD + "float",
			XSD + "double", XSD + "nonPositiveInteger", XSD + "negativeInteger", XSD + "nonNegativeInteger",
			XSD + "positiveInteger");

	private final boolean _sequences;
	private final boolean _autoIncrement;
	private final boolean _backslashEscapes;

	private DatabaseTypeEnum(boolean sequences, boolean autoIncrement, boolean backslashEscapes) {
		_sequences = sequences;
		_autoIncrement = autoIncrement;
		_backslashEscapes = backslashEscapes;
	}

	/**
	 * @return true when the database can hand out keys from named sequences
	 */
	public boolean supportsSequences() {
		return _sequences;
	}

	/**
	 * @return true when the database fills key columns itself on insert
	 */
	public boolean supportsAutoIncrement() {
		return _autoIncrement;
	}

	/**
	 * @param sequenceName the sequence
	 * @return the SQL expression giving the sequence's next value
	 */
	public String getNextValueOf(String sequenceName) {
		return "NEXT VALUE FOR " + sequenceName;
	}

	/**
	 * Gives the SQL literal of a value of an xsd type: numeric types bare (a malformed number
	 * throws NumberFormatException), xsd:date and xsd:dateTime as a JDBC timestamp escape,
	 * anything else as a quoted string.
	 *
	 * @param xsdType the xsd type URI of the value
	 * @param value the Java value or its lexical form
	 * @return the literal, to be written into SQL text
	 */
	public String format(String xsdType, Object value) {
		TypedLexicalValue tlv = (TypedLexicalValue) StorageJavaToRdf.getInstance().convert(value, xsdType);
		String lexical = tlv.getLexicalForm();
		if (NUMERIC.contains(xsdType)) {
			return new BigDecimal(lexical.trim()).toPlainString();
		}
		if ((XSD + "date").equals(xsdType) || (XSD + "dateTime").equals(xsdType)) {
			return "{ts '" + StorageRdfToJava.getInstance().convert(tlv, Timestamp.class) + "'}";
		}
		if (_backslashEscapes) {
			lexical = lexical.replace("\\", "\\\\");
		}
		return "'" + lexical.replace("'", "''") + "'";
	}
}
