/*
 * Wraps a single Boolean value as a literal bean. The shared INFO peer builds beans from raw
 * Boolean values and, once the class is loaded, names this class as its table class and hashes
 * values by identity. toObject hands back the stored Boolean.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a boolean wrapped by a java.lang.Boolean.
 *
 */
public class BooleanLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new BooleanLiteralBean((Boolean) value);
      }
   };
   static {
      INFO.setTableClass(BooleanLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   public BooleanLiteralBean() {
   }

   private BooleanLiteralBean(final Boolean value) {
      setValue(value);
   }

   public Object toObject() {
      return getValue();
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      // For id 5 holding true, this yields BooleanLiteralBean([5]true), with no separator between
      // the closing bracket and the value.
      buf.append("BooleanLiteralBean([")
         .append(getId()).append("]")
         .append(toObject())
         .append(")");
      return buf.toString();
   }

   private java.lang.Boolean value;

   public java.lang.Boolean getValue() {
      return value;
   }

   public void setValue(java.lang.Boolean value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
