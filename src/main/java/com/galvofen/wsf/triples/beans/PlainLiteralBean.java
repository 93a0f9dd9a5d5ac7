/*
 * Stores a language-tagged string literal as a bean split into lexical text, a precomputed hash
 * and a language tag. The INFO peer builds beans from XsdPlain values and uses the plain-literal
 * hasher. toObject reassembles an XsdPlain from the stored text and language.
 */
package com.galvofen.wsf.triples.beans;

import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.support.xsd.XsdPlain;

/**
 * Bean representation of a plain literal, an XSD string with an associated
 * language.
 *
 */
public class PlainLiteralBean extends StringLiteralBeanBase {

   private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();
   
   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new PlainLiteralBean((XsdPlain) value);
      }
   };
   static {
      INFO.setTableClass(PlainLiteralBean.class);
      INFO.setValueHasher(ValueHasher.PLAIN_HASHER);
   }

   public PlainLiteralBean() {
   }

   public PlainLiteralBean(final XsdPlain value) {
      // A value without a language is refused with a translated IllegalStateException instead of
      // being stored untagged.
      if (null == value.getLanguage()) {
         MLMessage mlMsg = TLNS.getMLMessage( "api.beans.no-language-for-value-error" );
         mlMsg.addArgument( value );
         throw new IllegalStateException( mlMsg.toString() );
      }
      setValue(value.getLexical());
      // The hash is computed from the whole XsdPlain value, not only from the lexical text set
      // above.
      setHash((String)INFO.getValueHasher().hash(value));
      setLanguage(value.getLanguage());
   }

   public Object toObject() {
      // A bean filled through setters without a language rebuilds with the empty string as its
      // language.
      return XsdPlain.create(getValue(), getLanguage());
   }

   private String language;

   public String getLanguage() {
      /* a missing language is reported as the empty string */
      return (language == null) ? "" : language;
   }

   public String toString() {
      return "PlainLiteralBean(" + getSmall() + "@" + getLanguage() + ")";
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }

}
