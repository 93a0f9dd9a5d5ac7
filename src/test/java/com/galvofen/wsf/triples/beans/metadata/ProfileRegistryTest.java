/*
 * Checks that ProfileRegistry finds a value profile from a bean class or from a datatype URI, and
 * that the dateTime profile turns a java.sql.Timestamp into a Date of equal time.
 */
package com.galvofen.wsf.triples.beans.metadata;

import static org.junit.Assert.assertEquals;

import com.galvofen.wsf.triples.beans.IntegerLiteralBean;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

public class ProfileRegistryTest {

    @Test
    public void aPersistentClassFindsOneProfileThatTakesValuesOfSubclasses() {
        // xsd:int and its four subtypes share the integer bean
        assertEquals(2, ProfileRegistry.profileFor(IntegerLiteralBean.class).getTypeCode().intValue());
        ValueTypeProfile dateTimes = ProfileRegistry.profileFor("http://www.w3.org/2001/XMLSchema#dateTime");
        // The expected value is a plain Date at epoch 0, so toObject must give a value equal to it
        // from the Timestamp input.
        assertEquals(new Date(0L), dateTimes.createBeanForJavaValue(new Timestamp(0L)).toObject());
    }
}
