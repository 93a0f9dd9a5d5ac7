package com.galvofen.wsf.triples.beans.metadata;

import com.galvofen.wsf.triples.beans.BooleanLiteralBean;
import com.galvofen.wsf.triples.beans.DateLiteralBean;
import com.galvofen.wsf.triples.beans.DateTimeLiteralBean;
import com.galvofen.wsf.triples.beans.DoubleLiteralBean;
import com.galvofen.wsf.triples.beans.FloatLiteralBean;
import com.galvofen.wsf.triples.beans.IntegerLiteralBean;
import com.galvofen.wsf.triples.beans.LongLiteralBean;
import com.galvofen.wsf.triples.beans.ObjectLiteralAnyBean;
import com.galvofen.wsf.triples.beans.PlainLiteralBean;
import com.galvofen.wsf.triples.beans.StringLiteralBean;
import com.galvofen.wsf.triples.beans.UriBean;

/**
 * Registry that holds all the defined <code>ValueTypeProfile</code>s.  
 * All access to bean metadata (besides the <code>ObjectTypePeer
 * </code> static instances itself) is done via this class's static 
 * methods, which in turn delegate to the singleton instance of the
 * <code>ProfileRegistryInstance</code>.
 *
 */
public final class ProfileRegistry {
   
   private static final ProfileRegistryInstance INSTANCE;
   static {
      // Type codes and XSD type URIs must each be registered once, because a lookup of a key that
      // holds several profiles throws IllegalStateException.
      INSTANCE = new ProfileRegistryInstance();
      
      INSTANCE.internalRegister(ValueTypeProfile.create(1, "http://www.w3.org/2001/XMLSchema#anyURI", UriBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(2, "http://www.w3.org/2001/XMLSchema#int", IntegerLiteralBean.INFO));
      // The integer subtypes share IntegerLiteralBean.INFO but keep their own codes, 12 to 15, so
      // the stored code still tells them apart.
      INSTANCE.internalRegister(ValueTypeProfile.create(12, "http://www.w3.org/2001/XMLSchema#nonPositiveInteger", IntegerLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(13, "http://www.w3.org/2001/XMLSchema#negativeInteger", IntegerLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(14, "http://www.w3.org/2001/XMLSchema#nonNegativeInteger", IntegerLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(15, "http://www.w3.org/2001/XMLSchema#positiveInteger", IntegerLiteralBean.INFO));      
      INSTANCE.internalRegister(ValueTypeProfile.create(3, "http://www.w3.org/2001/XMLSchema#long", LongLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(4, "http://www.w3.org/2001/XMLSchema#float", FloatLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(5, "http://www.w3.org/2001/XMLSchema#double", DoubleLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(6, "http://www.w3.org/2001/XMLSchema#string", StringLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(7, "http://www.w3.org/2001/XMLSchema#boolean", BooleanLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(8, "http://www.w3.org/2001/XMLSchema#date", DateLiteralBean.INFO));
      INSTANCE.internalRegister(ValueTypeProfile.create(9, "http://www.w3.org/2001/XMLSchema#dateTime", DateTimeLiteralBean.INFO));
      // plain literals are registered under a null XSD type
      INSTANCE.internalRegister(ValueTypeProfile.create(11, (String) null, PlainLiteralBean.INFO));
      // The default profile, code 10, lists no XSD types. An unregistered XSD type falls back to
      // it, and it is still registered under its code and class.
      INSTANCE.setDefaultProfile(ValueTypeProfile.create(10, new String[0], ObjectLiteralAnyBean.INFO));
   }
   
   
   /**
    * Locate a ValueTypeProfile for the given Bean class. 
    */
   public static ValueTypeProfile profileFor(Class cls) {
      // Throws RuntimeException when no profile is registered for the class.
      return INSTANCE.profileFor(cls);
   }
   

   /**
    * Locate a ValueTypeProfile for the given XSD Type.
    */
   public static ValueTypeProfile profileFor(String xsdType) {
      // This never fails for an unknown type; it returns the default profile instead. A null type
      // finds the plain-literal profile registered under the null key.
      return INSTANCE.profileFor(xsdType);
   }

   
   /**
    * Locate a ValueTypeProfile for the given integer type code.
    */
   public static ValueTypeProfile profileFor(Integer tableCode) {
      // Throws RuntimeException when no profile is registered for the code.
      return INSTANCE.profileFor(tableCode);
   }

   
   /**
    * The class is never instantiated; all access goes through its static methods.
    */
   private ProfileRegistry() {

   }
}
