/*
 * Keeps a Double as a stored literal. It is found in w_obj_lit_double by the number itself, since
 * the peer uses the identity hasher.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a double wrapped by a java.lang.Double.
 */
public class DoubleLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new DoubleLiteralBean((Double) value);
      }
   };
   static {
      INFO.setTableClass(DoubleLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private Double value;

   public DoubleLiteralBean() {
   }

   /**
    * Being the only one-argument constructor makes Double the peer's Java type. createBean casts
    * to Double, so any other value throws ClassCastException.
    */
   private DoubleLiteralBean(final Double value) {
      setValue(value);
   }

   public Object toObject() {
      return getValue();
   }

   public Double getValue() {
      return value;
   }

   public void setValue(Double value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
