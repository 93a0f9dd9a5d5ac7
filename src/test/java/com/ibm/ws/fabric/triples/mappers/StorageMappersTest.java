/*
 * Checks the storage converters between typed lexical values and Java objects. Values read through
 * the type profiles must convert back to equal typed values, and non-canonical lexical forms must
 * read to the expected Java values.
 */
package com.ibm.ws.fabric.triples.mappers;

import static org.junit.Assert.assertEquals;

import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;

import org.junit.Test;

public class StorageMappersTest {
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";
	private static final StorageJavaToRdf J2R = StorageJavaToRdf.getInstance();

	/** Each profile reads a value into its Java type, and the value converts back unchanged. */
	@Test
	public void profilesRoundTrip() {
		// Each pair is a lexical form and an XSD local name. The forms are chosen so that
		// converting back yields the same text.
		String[][] cases = { { "42", "int" }, { "-7", "negativeInteger" }, { "9000000000", "long" },
				{ "1.5", "float" }, { "INF", "double" }, { "true", "boolean" }, { "it's", "string" },
				{ "http://x.org/o#a", "anyURI" }, { "2020-01-02", "date" },
				{ "2020-01-02T03:04:05.678Z", "dateTime" }, { "1.0", "decimal" } };
		for (String[] c : cases) {
			TypedLexicalValue tlv = TypedLexicalValue.create(c[0], XSD + c[1], null);
			ValueTypeProfile profile = ProfileRegistry.profileFor(tlv.getType());
			assertEquals(tlv, J2R.convert(profile.asJavaValue(tlv), tlv.getType()));
		}
		TypedLexicalValue plain = TypedLexicalValue.create("chat", null, "fr");
		// A plain literal with language fr and no datatype, read through the other ProfileRegistry
		// class; the cast fixes the argument type as String.
		Object java = com.galvofen.wsf.triples.beans.metadata.ProfileRegistry.profileFor((String) null)
				.asJavaValue(plain);
		assertEquals(XsdPlain.create("chat", "fr"), java);
		assertEquals(plain, J2R.convert(java, null));
	}

	/** Other lexical forms xsd allows are read too. */
	@Test
	public void readsNonCanonicalForms() {
		StorageRdfToJava r2j = StorageRdfToJava.getInstance();
		assertEquals(Boolean.TRUE, r2j.convert(TypedLexicalValue.create("1", XSD + "boolean", null), Boolean.class));
		// Surrounding spaces and a plus sign are accepted for int.
		assertEquals(5, r2j.convert(TypedLexicalValue.create(" +5 ", XSD + "int", null), Integer.class));
		assertEquals(Float.NEGATIVE_INFINITY,
				r2j.convert(TypedLexicalValue.create("-INF", XSD + "float", null), Float.class));
	}
}
