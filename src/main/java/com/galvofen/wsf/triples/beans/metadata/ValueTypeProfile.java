/*
 * Ties one integer type code and one or more XSD type URIs to a bean peer, and routes conversions
 * through that peer. createBeanForJavaValue checks a Java value against the peer's Java types
 * before the peer builds the bean. asJavaValue turns a typed lexical value into the first of those
 * Java types that the shared RDF-to-Java mapper accepts. Table, class and hash details are read
 * straight from the peer, and identity rests on the type code alone.
 */
package com.galvofen.wsf.triples.beans.metadata;

import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.ibm.ws.fabric.triples.mappers.StorageRdfToJava;
import com.galvofen.wsf.support.types.FamilyMapper;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.ObjectTypePeer;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * ValueTypeProfile represents "type info" that pertains to a specific XSD
 * type URI (or group of URIs).  Each profile is associated with an 
 * <code>ObjectTypePeer</code>, which represents the 'dictionary' type, 
 * as well as one or more XSD Types, that map to the same Persistent Class.<br/>
 * <p>For any given XSD Type or Persistent Class, there should exist only 
 * one corresponding ValueTypeProfile.  However, different <code>ProfileRegistry
 * </code> instances are allowed to have 
 * different profiles for the same type.</p>   
 *
 */
public final class ValueTypeProfile {

   private final Log logger =
      TriplestoreApiGlobalization.getLog( getClass() );
   
   private static final FamilyMapper RDF_TO_JAVA = StorageRdfToJava.getInstance();
   
   private final Integer _typeCode;


   private final ObjectTypePeer _typeInfo;


   private final String[] _xsdTypes;
   /**
    * Holds the comma-joined names of the peer's Java types. getJavaTypes fills it in lazily, and
    * it is used only in log and error messages.
    */
   private String _javaTypesAsStr;
   

   public static ValueTypeProfile create(int typeCode, String xsdType,ObjectTypePeer typeInfo) {
      // A single type becomes a one-element array; ProfileRegistry passes null here for plain
      // literals, which gives an array holding null.
      return create(typeCode, new String[] { xsdType }, typeInfo);
   }
   
   public static ValueTypeProfile create(int typeCode, String[] xsdTypes, ObjectTypePeer typeInfo) {
      return new ValueTypeProfile(new Integer(typeCode), xsdTypes, typeInfo);
   }


   private ValueTypeProfile(Integer typeCode, String[] xsdTypes, ObjectTypePeer typeInfo) {
      // These checks run only when assertions are enabled; otherwise nulls are stored as given.
      assert typeCode != null;
      assert typeInfo != null;
      assert xsdTypes != null;
      _typeCode = typeCode;
      _typeInfo = typeInfo;
      _xsdTypes = xsdTypes;
   }
   
   
   public ObjectBean createBeanForJavaValue(Object value) {
      // getJavaTypes runs first, so the error message built in checkAssignableFrom already has the
      // type names. A null value throws a NullPointerException at getClass.
      checkAssignableFrom(getJavaTypes(), value.getClass());
      return _typeInfo.createBean(value);
   }


   public Object asJavaValue(TypedLexicalValue value) {
      List<Class> javaTypes = getJavaTypes();
      
      // Only a profile whose sole Java type is TypedLexicalValue skips conversion and returns its
      // input unchanged.
      if (javaTypes.contains(TypedLexicalValue.class) && javaTypes.size() == 1) {
         if (logger.isDebugEnabled()) {
            logger.debug("No conversion is required; Java type is also TypedLexicalValue.");    
         }
         return value;
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("Typed lexical value " + value + " has java type(s) " + _javaTypesAsStr);    
         }         
      }
      
      // Types are tried in list order and the first successful conversion wins. An
      // UnsupportedOperationException moves on to the next type, and if every type fails, the
      // exception below is thrown.
      for (Class expectedType : javaTypes) {
         try {
            return RDF_TO_JAVA.convert(value, expectedType);
         } catch (UnsupportedOperationException uoe) {
            logger.debug("Typed lexical value " + value + " cannot be converted to " + expectedType.getName());
         }
      }      
      throw new UnsupportedOperationException("Can't convert from " + value + " to " + _javaTypesAsStr);
   }

   
   public String[] getXsdTypes() {
      return _xsdTypes;
   }


   public String getHashFieldName() {
      return _typeInfo.getHashFieldName();
   }


   public String getTableName() {
      return _typeInfo.getTableName();
   }


   public Class getPersistentClass() {
      return _typeInfo.getTableClass();
   }


   public Integer getTypeCode() {
      return _typeCode;
   }

   
   public Object toHashed(Object value) {
      return _typeInfo.getValueHasher().hash(value);
   }
   
   
   private void checkAssignableFrom(List<Class> expectedTypes, Class actual) {
      for (Class expectedType : expectedTypes) {
         if (expectedType.isAssignableFrom(actual)) {
            return;
         }
      }
      final String msg = "Expected to assign to " + _javaTypesAsStr + ", Got " + actual.getName();
      throw new ClassCastException(msg);
   }


   /**
    * Two ValueTypeProfile instances are equal if they have the same
    * integer type code.  
    */
   public boolean equals(Object obj) {
      // This also rejects null, since instanceof is false for it.
      if (!(obj instanceof ValueTypeProfile)) {
         return false;
      }

      ValueTypeProfile other = (ValueTypeProfile) obj;
      return this.getTypeCode().equals(other.getTypeCode());
   }


   /**
    * Hashcode is the same as the type code.
    */
   public int hashCode() {
      // This matches equals, which compares only the type code; the boolean profile with code 7
      // hashes to 7.
      return getTypeCode().intValue();
   }
   
   
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("ValueTypeProfile(").append(getTypeCode()).append(")");
      return buf.toString();
   }
   
   
   private List<Class> getJavaTypes() {
      List<Class> javaTypes = _typeInfo.getJavaTypes();
      if (null != javaTypes && javaTypes.size() > 0 && null == _javaTypesAsStr) {
         _javaTypesAsStr = concatJavaTypesAsStr();
      }
      return javaTypes;
   }


   private String concatJavaTypesAsStr() {
      // For String and Integer this builds "java.lang.String ,java.lang.Integer ,". Cutting the
      // last two characters removes the trailing separator, which always exists because
      // getJavaTypes calls this only with a non-empty list.
      StringBuffer javaTypeBuf = new StringBuffer();
      for (Class javaType : _typeInfo.getJavaTypes()) {
         javaTypeBuf.append(javaType.getName()).append(" ,");
      }
      javaTypeBuf.setLength(javaTypeBuf.length() - 2);
      return javaTypeBuf.toString();
   }

}
