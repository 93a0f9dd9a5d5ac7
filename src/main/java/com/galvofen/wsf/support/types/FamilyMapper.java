package com.galvofen.wsf.support.types;

/**
 * Converts typed lexical values into Java values of a requested class.
 */
public interface FamilyMapper {

	/**
	 * @param value the typed lexical value
	 * @param target the Java class wanted
	 * @return the value as an instance of target
	 * @throws UnsupportedOperationException when values cannot be converted to target
	 */
	Object convert(TypedLexicalValue value, Class target);
}
