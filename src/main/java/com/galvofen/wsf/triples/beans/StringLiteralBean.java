package com.galvofen.wsf.triples.beans;

import com.galvofen.support.xsd.XsdPlain;

/**
 * Bean representation of a string. The language of a language-tagged string is not stored here
 * (the statement's type code carries it); it is set after loading.
 */
public class StringLiteralBean extends StringLiteralBeanBase {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new StringLiteralBean((String) value);
      }
   };
   static {
      INFO.setTableClass(StringLiteralBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private String language;

   public StringLiteralBean() {
   }

   private StringLiteralBean(final String value) {
      setValue(value);
   }

   /**
    * @return an XsdPlain when a language is set, else the String
    */
   public Object toObject() {
      return (language == null) ? getValue() : XsdPlain.create(getValue(), language);
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
