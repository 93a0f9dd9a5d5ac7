package com.galvofen.wsf.triples.beans;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Bean representation of an xsd:date, made from a java.util.Date and stored as a Timestamp.
 */
public class DateLiteralBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new DateLiteralBean((Date) value);
      }
   };
   static {
      INFO.setTableClass(DateLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private Timestamp value;

   public DateLiteralBean() {
   }

   private DateLiteralBean(final Date value) {
      setValue(new Timestamp(value.getTime()));
   }

   /**
    * @return the value as a java.util.Date
    */
   public Object toObject() {
      return (value == null) ? null : new Date(value.getTime());
   }

   public Timestamp getValue() {
      return value;
   }

   public void setValue(Timestamp value) {
      this.value = value;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
