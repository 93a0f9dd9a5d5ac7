/*
 * Caches ObjectBean instances in two bounded LRU maps, one keyed by type code plus bean id and one
 * keyed by type code plus typed lexical value. The two-argument-plus-value putInCache fills both
 * maps with the same bean, the other put fills only the id map, and each cachedFor overload reads
 * one map. Every public method locks the instance, because even lookups reorder an LRU map.
 */
package com.galvofen.wsf.triples.values;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;

import java.io.Serializable;

import org.apache.commons.collections.map.LRUMap;

public class ValueCache {

   /**
    * Evicted independently of the value map, so a bean can drop out of one map while staying in
    * the other.
    */
   private final LRUMap _idToBean;

   private final LRUMap _valueToBean;

   /**
    * items bounds each map separately, so the cache can hold up to twice that many entries in
    * total.
    */
   public ValueCache(int items) {
      _idToBean = new LRUMap(items);
      _valueToBean = new LRUMap(items);
   }

   public synchronized void merge(ValueCache incoming) {
      // Incoming entries replace this cache's entries for equal keys. The incoming maps are read
      // under their own lock, since even a lookup reorders an LRU map.
      synchronized (incoming) {
         _idToBean.putAll(incoming._idToBean);
         _valueToBean.putAll(incoming._valueToBean);
      }
   }

   /**
    * The profile's type code is part of both keys, so the same id under two type codes makes two
    * distinct entries.
    */
   public synchronized void putInCache(TypedLexicalValue tlv,
                                       ValueTypeProfile profile,
                                       ObjectBean value) {
      _valueToBean.put(CacheableValue.create(profile.getTypeCode(), tlv), value);
      _idToBean.put(CacheableId.create(profile.getTypeCode(), value.getId()), value);
   }

   /**
    * Indexes by id only, so a later lookup by lexical value misses this bean.
    */
   public synchronized void putInCache(ValueTypeProfile profile,
                                ObjectBean value) {
      _idToBean.put(CacheableId.create(profile.getTypeCode(), value.getId()), value);
   }

   /**
    * Returns null on a miss; a hit marks the entry as most recently used.
    */
   public synchronized ObjectBean cachedFor(TypedLexicalValue tlv,
                                       ValueTypeProfile profile) {
      return (ObjectBean) _valueToBean.get(CacheableValue.create(profile.getTypeCode(), tlv));
   }

   public synchronized ObjectBean cachedFor(Number id,
                                  ValueTypeProfile profile) {
      return (ObjectBean) _idToBean.get(CacheableId.create(profile.getTypeCode(), id));
   }

   /**
    * Keys match only when both type code and id are equal under Number.equals, so an Integer 5 and
    * a Long 5 are different keys.
    */
   private static final class CacheableId implements Serializable {
      private final Integer _typeCode;
      private final Number _id;

      static CacheableId create(Integer typeCode, Number id) {
         assert typeCode != null && id != null;
         return new CacheableId(typeCode, id);
      }

      private CacheableId(Integer typeCode, Number id) {
         _typeCode = typeCode;
         _id = id;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof CacheableId)) return false;
         final CacheableId other = (CacheableId) obj;
         return (_typeCode.equals(other._typeCode) &&
                 _id.equals(other._id));
      }

      public int hashCode() {
         return _typeCode.hashCode() ^ _id.hashCode();
      }
   }

   private static final class CacheableValue implements Serializable {
      private final Integer _typeCode;
      private final TypedLexicalValue _tlv;

      static CacheableValue create(Integer typeCode,
                                   TypedLexicalValue tlv) {
         assert typeCode != null && tlv != null;
         return new CacheableValue(typeCode, tlv);
      }

      private CacheableValue(Integer typeCode, TypedLexicalValue tlv) {
         _typeCode = typeCode;
         _tlv = tlv;
      }


      /**
       * Matching depends on the equals and hashCode of TypedLexicalValue as well as on the type
       * code.
       */
      public boolean equals(Object obj) {
         if (!(obj instanceof CacheableValue)) return false;
         CacheableValue other = (CacheableValue) obj;
         return (_typeCode.equals(other._typeCode) &&
                 _tlv.equals(other._tlv));
      }

      public int hashCode() {
         return _typeCode.hashCode() ^ _tlv.hashCode();
      }
   }

   @Override
   public String toString() {
      // Shows the id map's size first, then the value map's.
      return "ValueCache(" + _idToBean.size() + ", " + _valueToBean.size() + ")";
   }
}
