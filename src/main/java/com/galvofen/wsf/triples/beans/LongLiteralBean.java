/*
 * Keeps a Long as a stored literal. It is found in w_obj_lit_long by the number itself, since the
 * peer uses the identity hasher.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a long wrapped by a java.lang.Long.
 */
public class LongLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new LongLiteralBean((Long) value);
      }
   };
   static {
      INFO.setTableClass(LongLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private Long value;

   public LongLiteralBean() {
   }

   /**
    * Being the only one-argument constructor makes Long the peer's Java type. createBean casts to
    * Long, so other values throw ClassCastException.
    */
   private LongLiteralBean(final Long value) {
      setValue(value);
   }

   public Object toObject() {
      return getValue();
   }

   public Long getValue() {
      return value;
   }

   public void setValue(Long value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
