package com.galvofen.wsf.triples.beans.metadata;

import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;

import java.util.List;

import org.apache.commons.collections.MultiHashMap;

/**
 * Indexes profiles by XSD type, type code and persistent class. The type and code maps can hold
 * several profiles under one key, and such duplicates are rejected only when that key is looked up.
 */
public final class ProfileRegistryInstance {
   
   private final ExtendedMultiMap typeToProfile;
   private final ExtendedMultiMap codeToProfile;
   private final ExtendedMultiMap classToProfile;
   private ValueTypeProfile defaultProfile;
   private static final Translations TLNS =
      TriplestoreApiGlobalization.getTranslations();

   /**
    * Creates a new ProfileRegistry instance.
    */
   public ProfileRegistryInstance() {
      typeToProfile = new ExtendedMultiMap();
      codeToProfile = new ExtendedMultiMap();
      classToProfile = new ExtendedMultiMap();
      // Until setDefaultProfile runs, an unknown XSD type resolves to null.
      defaultProfile = null;
   }

 
   /**
    * Locate a ValueTypeProfile for the given Bean class. 
    */
   public ValueTypeProfile profileFor(Class cls) {
      ValueTypeProfile profile = (ValueTypeProfile) classToProfile.getOnly(cls);
      ensureProfileNotNull(profile, cls);
      return profile;
   }
   

   /**
    * Locate a ValueTypeProfile for the given XSD Type.
    */
   public ValueTypeProfile profileFor(String xsdType) { 
      ValueTypeProfile profile = (ValueTypeProfile) typeToProfile.getOnly(xsdType);
      if (null == profile) {
         profile = defaultProfile;
      }
      return profile;
   }

   
   /**
    * Locate a ValueTypeProfile for the given integer type code.
    */
   public ValueTypeProfile profileFor(Integer tableCode) {
      ValueTypeProfile profile = (ValueTypeProfile) codeToProfile.getOnly(tableCode);
      ensureProfileNotNull(profile, tableCode);
      return profile;
   }
   
   
   /**
    * Used by the class and code lookups only; the XSD type lookup falls back to the default
    * profile instead.
    */
   private void ensureProfileNotNull(ValueTypeProfile profile, Object key) {
      if (null == profile) {
         MLMessage mlMsg = TLNS
               .getMLMessage("api.beanmetadata.registered-profile-not-found-for-key");
         mlMsg.addArgument(key);
         throw new RuntimeException(mlMsg.toString());
      }
   }
   

   /**
    * The default profile is also registered, so it is found by its code and class. Calling this
    * again replaces the fallback, but the earlier profile stays in the maps.
    */
   public void setDefaultProfile(ValueTypeProfile profile) {
      defaultProfile = profile;
      internalRegister(profile);
   }
   
   
   /**
    * A persistent class keeps the first profile registered for it, so profiles that share a table
    * are found by their class as that first one. Nothing else is checked here: a second profile
    * under the same XSD type or code is appended and only surfaces as an IllegalStateException on
    * the next lookup of that key.
    */
   public void internalRegister(ValueTypeProfile profile) {
      String[] types = profile.getXsdTypes();
      for (int i=0; i<types.length; i++) {
         typeToProfile.put(types[i], profile);
      }
      codeToProfile.put(profile.getTypeCode(), profile);
      if (null == classToProfile.get(profile.getPersistentClass())) {
         classToProfile.put(profile.getPersistentClass(), profile);
      }
   }
   
   
   /**
    * Private delegate for holding special funtionality on top of MultiHashMap. 
    *
    */
   private static final class ExtendedMultiMap {
      private final MultiHashMap _multiMap;
      
      private ExtendedMultiMap() {
         _multiMap = new MultiHashMap();
      }
      
      /**
       * Returns null for an unknown key and the single value for a key with one entry. It throws
       * IllegalStateException when the key holds several values.
       */
      public Object getOnly(Object key) {
         List values = (List) get(key);
         if (null == values) {
            return null;
         } else {
            if (values.size() > 1) {
               MLMessage mlMsg = TLNS.getMLMessage( "api.beanmetadata.ambiguous-choices-for-key" );
               mlMsg.addArgument( key );
               mlMsg.addArgument( values );
               throw new IllegalStateException( mlMsg.toString() );
            } else {
               return values.get(0);
            }
         }
      }


      public Object get(Object key) {
         return _multiMap.get(key);
      }


      public Object put(Object key, Object value) {
         return _multiMap.put(key, value);
      }
   }

}
