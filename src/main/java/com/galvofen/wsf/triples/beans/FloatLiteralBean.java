/*
 * Keeps a Float as a stored literal. It is found in w_obj_lit_float by the number itself, since
 * the peer uses the identity hasher.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a float wrapped by a java.lang.Float.
 */
public class FloatLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new FloatLiteralBean((Float) value);
      }
   };
   static {
      INFO.setTableClass(FloatLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private Float value;

   public FloatLiteralBean() {
   }

   /**
    * Being the only one-argument constructor makes Float the peer's Java type. createBean casts to
    * Float, so any other value throws ClassCastException.
    */
   private FloatLiteralBean(final Float value) {
      setValue(value);
   }

   public Object toObject() {
      return getValue();
   }

   public Float getValue() {
      return value;
   }

   public void setValue(Float value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
