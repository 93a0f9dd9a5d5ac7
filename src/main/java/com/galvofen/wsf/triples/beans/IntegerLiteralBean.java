/*
 * Wraps a single Integer value as a literal bean. The shared INFO peer builds beans from raw
 * Integer values, names this class as its table class and hashes values by identity. toObject
 * returns the stored Integer.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of an integer wrapped by a java.lang.Integer.
 *
 */
public class IntegerLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         // A value that is not an Integer fails here with a ClassCastException.
         return new IntegerLiteralBean((Integer) value);
      }
   };
   static {
      INFO.setTableClass(IntegerLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   public IntegerLiteralBean() {
   }

   private IntegerLiteralBean(final Integer value) {
      setValue(value);
   }

   public Object toObject() {
      return getValue();
   }

   private java.lang.Integer value;

   public java.lang.Integer getValue() {
      return value;
   }

   public void setValue(java.lang.Integer value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
