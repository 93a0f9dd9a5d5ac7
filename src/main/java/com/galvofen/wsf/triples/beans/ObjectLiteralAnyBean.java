package com.galvofen.wsf.triples.beans;

import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * Bean representation of a literal of any type no other bean covers: its lexical form, its type
 * URI and a hash of both that it is found by.
 */
public class ObjectLiteralAnyBean extends ObjectLiteralBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new ObjectLiteralAnyBean((TypedLexicalValue) value);
      }
   };
   static {
      INFO.setTableClass(ObjectLiteralAnyBean.class);
      INFO.setValueHasher(ValueHasher.TYPED_HASHER);
   }

   private String value;

   private String typeUri;

   private String hash;

   public ObjectLiteralAnyBean() {
   }

   private ObjectLiteralAnyBean(final TypedLexicalValue value) {
      setValue(value.getLexicalForm());
      setTypeUri(value.getType());
      setHash((String) INFO.getValueHasher().hash(value));
   }

   /**
    * @return the TypedLexicalValue
    */
   public Object toObject() {
      return TypedLexicalValue.create(value, typeUri, null);
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getTypeUri() {
      return typeUri;
   }

   public void setTypeUri(String typeUri) {
      this.typeUri = typeUri;
   }

   public String getHash() {
      return hash;
   }

   public void setHash(String hash) {
      this.hash = hash;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
