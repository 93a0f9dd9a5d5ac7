/*
 * Maps literal value types, keyed by Java class, XSD type URI or integer table code, to profiles
 * naming the bean metadata that holds such values. A static initializer fills one shared
 * ProfileRegistryInstance when the class loads, and each lookup method delegates to it. Several
 * XSD integer subtypes share the integer bean. Every code from 1000 upward stands for a
 * language-tagged string and resolves to the one profile registered at 1000.
 */
package com.galvofen.wsf.triples.v70.beans.metadata;

import com.galvofen.wsf.triples.beans.BooleanLiteralBean;
import com.galvofen.wsf.triples.beans.DateLiteralBean;
import com.galvofen.wsf.triples.beans.DateTimeLiteralBean;
import com.galvofen.wsf.triples.beans.DoubleLiteralBean;
import com.galvofen.wsf.triples.beans.FloatLiteralBean;
import com.galvofen.wsf.triples.beans.IntegerLiteralBean;
import com.galvofen.wsf.triples.beans.LongLiteralBean;
import com.galvofen.wsf.triples.beans.ObjectLiteralAnyBean;
import com.galvofen.wsf.triples.beans.StringLiteralBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistryInstance;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;

public final class ProfileRegistry {
	
	/**
	 * Filled only inside the static block, so it is complete before any lookup can run.
	 */
	private static final ProfileRegistryInstance INSTANCE;
	
	/**
	 * Codes at or above this value mark string literals that carry a language.
	 */
	public static final Integer FIRST_LOCALE_CODE = 1000;
	
	static {
		INSTANCE = new ProfileRegistryInstance();
		
		// register various literal types
		INSTANCE.internalRegister(ValueTypeProfile.create(1, 
			"http://www.w3.org/2001/XMLSchema#anyURI", 
			UriBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(2, 
			"http://www.w3.org/2001/XMLSchema#int", 
			IntegerLiteralBean.INFO));
		// Codes 12 to 15 keep their own type URIs but use the same integer bean metadata as
		// xsd:int.
		INSTANCE.internalRegister(ValueTypeProfile.create(12, 
				"http://www.w3.org/2001/XMLSchema#nonPositiveInteger", 
				IntegerLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(13, 
				"http://www.w3.org/2001/XMLSchema#negativeInteger", 
				IntegerLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(14, 
				"http://www.w3.org/2001/XMLSchema#nonNegativeInteger", 
				IntegerLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(15, 
				"http://www.w3.org/2001/XMLSchema#positiveInteger", 
				IntegerLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(3, 
			"http://www.w3.org/2001/XMLSchema#long", 
			LongLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(4, 
			"http://www.w3.org/2001/XMLSchema#float", 
			FloatLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(5, 
			"http://www.w3.org/2001/XMLSchema#double", 
			DoubleLiteralBean.INFO));
		// Derived from FIRST_LOCALE_CODE: with the constant at 1000, xsd:string gets 999 and stays
		// below every locale code.
		INSTANCE.internalRegister(ValueTypeProfile.create(FIRST_LOCALE_CODE - 1, 
			"http://www.w3.org/2001/XMLSchema#string", 
			StringLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(7, 
			"http://www.w3.org/2001/XMLSchema#boolean", 
			BooleanLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(8, 
			"http://www.w3.org/2001/XMLSchema#date", 
			DateLiteralBean.INFO));
		INSTANCE.internalRegister(ValueTypeProfile.create(9, 
			"http://www.w3.org/2001/XMLSchema#dateTime", 
			DateTimeLiteralBean.INFO));
        
        // the first locale code holds string literals without an xsd type
        INSTANCE.internalRegister(ValueTypeProfile.create(FIRST_LOCALE_CODE, 
                (String)null,
                StringLiteralBean.INFO));

        // default profile for all unmatched types
		INSTANCE.setDefaultProfile(ValueTypeProfile.create(10, 
			new String[] {}, 
			ObjectLiteralAnyBean.INFO));
	}
	
	
	public static ValueTypeProfile profileFor(
		final Class cls) {
		return INSTANCE.profileFor(cls);
	}
	
	/**
	* Get a value type profile for the matching type URI
	* @param xsdType
	* @return the matching value type profile (or the default if no match)
	*/
	public static ValueTypeProfile profileFor(final String xsdType) {
		return INSTANCE.profileFor(xsdType);
	}
	
	/**
	 * Example: 1003 is rewritten to 1000 and gets the untyped string profile, while 999 and lower
	 * codes pass through unchanged. A null tableCode throws NullPointerException when it is
	 * unboxed for the comparison.
	 */
	public static ValueTypeProfile profileFor(final Integer tableCode) {
		Integer registryCode = tableCode;
		if (tableCode > FIRST_LOCALE_CODE) {
			// all locale codes share the profile of the first locale code
			registryCode = FIRST_LOCALE_CODE;
		}
		return INSTANCE.profileFor(registryCode);
	}

	private ProfileRegistry() {
	}

}
