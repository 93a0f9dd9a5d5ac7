package com.galvofen.wsf.triples.beans;

import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * Turns a Java value into the key a stored value is found by.
 */
public interface ValueHasher {

   /** The value is its own key. */
   ValueHasher IDENTITY_HASHER = new ValueHasher() {
      public Object hash(Object value) {
         return value;
      }
   };

   /** Key of an XsdPlain: "lexical@language". */
   ValueHasher PLAIN_HASHER = new ValueHasher() {
      public Object hash(Object value) {
         XsdPlain plain = (XsdPlain) value;
         return plain.getLexical() + "@" + plain.getLanguage();
      }
   };

   /** Key of a TypedLexicalValue: "lexical^^type". */
   ValueHasher TYPED_HASHER = new ValueHasher() {
      public Object hash(Object value) {
         TypedLexicalValue tlv = (TypedLexicalValue) value;
         return tlv.getLexicalForm() + "^^" + tlv.getType();
      }
   };

   /**
    * @param value the Java value
    * @return its key, a String, Number or Date
    */
   Object hash(Object value);
}
