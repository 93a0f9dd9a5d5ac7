/*
 * Checks that SimpleValueSupplier turns nonNegativeInteger and boolean literals into beans whose
 * id is the value itself, so the values are resolved without a database.
 */
package com.galvofen.wsf.triples.v70.values;

import static org.junit.Assert.assertEquals;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;

import org.junit.Test;

public class SimpleValueSupplierTest {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    /** No value DAO is set, so any database access would fail. */
    private final SimpleValueSupplier supplier = new SimpleValueSupplier(10);

    /**
     * Builds a typed literal with no language and pairs it with the registry profile for the same
     * XSD type.
     */
    private ObjectBean valueFor(String lexical, String type) {
        return supplier.valueFor(TypedLexicalValue.create(lexical, XSD + type, null), ProfileRegistry.profileFor(XSD + type));
    }

    @Test
    public void intAndBooleanValuesAreTheirOwnIds() {
        ObjectBean number = valueFor("42", "nonNegativeInteger");
        // The id and the object are both 42, taken directly from the lexical form.
        assertEquals(42, number.getId().intValue());
        assertEquals(42, number.toObject());
        ObjectBean yes = valueFor("true", "boolean");
        assertEquals(1, yes.getId().intValue());
        assertEquals(Boolean.TRUE, yes.toObject());
        // the numeric forms of a boolean find the same ids
        ObjectBean one = valueFor("1", "boolean");
        assertEquals(1, one.getId().intValue());
        assertEquals(Boolean.TRUE, one.toObject());
        // False maps to id 0, and asking by id 0 with the boolean profile gives Boolean.FALSE
        // back.
        assertEquals(0, valueFor("0", "boolean").getId().intValue());
        ValueTypeProfile booleans = ProfileRegistry.profileFor(XSD + "boolean");
        assertEquals(Boolean.FALSE, supplier.valueFor(0, booleans).toObject());
    }
}
