/*
 * Maps typed lexical values and numeric ids to object beans, reading first through a shared cache,
 * then a per-transaction learning cache, then the value DAO, and saving values the store lacks.
 * Integer-family and boolean profiles bypass both caches and the DAO: their bean is built
 * directly, with an id equal to the integer value, or 0 and 1 for false and true. Beans loaded
 * from the DAO go into the learning cache, which a TransactionLocal creates for each transaction
 * and merges into the shared cache on commit. setValueDao must be called before any lookup of a
 * non-special profile.
 */
package com.galvofen.wsf.triples.v70.values;

import com.ibm.tyto.transaction.TransactionLocal;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.BooleanLiteralBean;
import com.galvofen.wsf.triples.beans.IntegerLiteralBean;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.values.ValueCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Lightweight optimization which caches objects from incoming values. What a transaction learns is
 * kept apart and joins the shared cache only when the transaction commits, so the ids of rolled-back
 * rows are never handed out.
 */
public class SimpleValueSupplier {

    private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();

    private final Log logger = TriplestoreApiGlobalization.getLog(getClass());

    private final ValueCache _cache;

    private final TransactionLocal<ValueCache> _learning;

    /**
     * Maps in both directions, lexical form to id string and id string to lexical form, so one map
     * serves both boolean builders.
     */
    private static Map<String, String> booleanValuesMap = new HashMap<String, String>();

    private static final List<String> integerXsdTypes = new ArrayList<String>(); 

    private static List<Integer> integerTypeCodes = new ArrayList<Integer>();

    /**
     * Static initializers run in textual order, so this and the ProfileRegistry lookups run when
     * the class loads, and the registry must already know these XSD types.
     */
    private static Integer booleanTypeCode =
      ProfileRegistry.profileFor("http://www.w3.org/2001/XMLSchema#boolean").getTypeCode();

    static {
        booleanValuesMap.put("0", "false");
        booleanValuesMap.put("1", "true");
        booleanValuesMap.put("false", "0");
        booleanValuesMap.put("true", "1");
        
        integerXsdTypes.add("http://www.w3.org/2001/XMLSchema#int");
        integerXsdTypes.add("http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
        integerXsdTypes.add("http://www.w3.org/2001/XMLSchema#positiveInteger");
        integerXsdTypes.add("http://www.w3.org/2001/XMLSchema#nonPositiveInteger");
        integerXsdTypes.add("http://www.w3.org/2001/XMLSchema#negativeInteger");

        // Only type codes are kept; isSpecialValueProfile compares against these, never against
        // the XSD URIs.
        for (String xsdType : integerXsdTypes) {
            integerTypeCodes.add(
              ProfileRegistry.profileFor(xsdType).getTypeCode());
        }
    }
    
    private IValueDao _valueDao;

    /**
     * The same size bounds the shared cache and each transaction's learning cache.
     */
    public SimpleValueSupplier(final int items) {
        _cache = new ValueCache(items);
        _learning = new TransactionLocal<ValueCache>() {
            protected ValueCache create() {
                return new ValueCache(items);
            }

            protected void committed(ValueCache learned) {
                _cache.merge(learned);
            }
        };
    }

    public ObjectBean valueFor(final TypedLexicalValue tlv, final ValueTypeProfile profile) {
        ObjectBean value = existingValueFor(tlv, profile);
        if (value == null) {
            // Special profiles never reach here, because existingValueFor builds their bean or
            // throws.
            _valueDao.save(tlv, profile);
        }

        //we always requery here so the returned bean is the one loaded from the database
        return existingValueFor(tlv, profile);
    }

    private void cache(final TypedLexicalValue tlv, ValueTypeProfile profile, ObjectBean value) {
        learningCache().putInCache(tlv, profile, value);
    }

    private void cache(ValueTypeProfile profile, ObjectBean value) {
        learningCache().putInCache(profile, value);
    }

    /**
     * @return the cache of what the current transaction learned, merged into the shared cache when
     *         it commits and dropped when it rolls back; the shared cache outside transactions
     */
    private ValueCache learningCache() {
        return _learning.current(_cache);
    }

    public ObjectBean existingValueFor(final TypedLexicalValue tlv, final ValueTypeProfile profile) {
        ObjectBean value = null;
        
        //With integer values and boolean values we preset the bean value
        //so that we don't have to query the database.
        if (isSpecialValueProfile(profile)) {
            return constructSpecialObjectBean(tlv, profile);
        }

        value = _cache.cachedFor(tlv, profile);
        // Outside a transaction the learning cache is the shared cache, so this second lookup
        // repeats the first.
        if (value == null) {
            value = learningCache().cachedFor(tlv, profile);
        }
        if (value == null) {
            value = _valueDao.load(tlv, profile);
            if (value != null) {
                // Inside a transaction the bean becomes visible to other callers only after
                // commit.
                cache(tlv, profile, value);
            }
        }

        return value;
    }

    public ObjectBean valueFor(final Integer id, final ValueTypeProfile profile) {
        ObjectBean value = null;

        //With integer values and boolean values we preset the bean value
        //so that we don't have to query the database.
        if (isSpecialValueProfile(profile)) {
            // The id is the value itself: id 7 with an int profile gives a bean of value 7 and id
            // 7, and boolean id 1 gives true.
            return constructSpecialObjectBean(id, profile);
        }
        
        value = _cache.cachedFor(id, profile);
        if (null == value) {
            value = learningCache().cachedFor(id, profile);
        }
        if (null == value) {
            value = _valueDao.load(id, profile);
            if (null != value) {
                cache(profile, value);
            }
        }

        return value;
    }

    public void setValueDao(IValueDao valueDao) {
        _valueDao = valueDao;
    }

    /**
     * Exposes only the shared cache; the current transaction's learning cache is not included.
     */
    public Object internalCache() {
        return _cache;
    }
    
    private boolean isSpecialValueProfile(ValueTypeProfile profile) {
        Integer typeCode = profile.getTypeCode();
        // List.contains uses equals, so Integer type codes compare by value rather than identity.
        return integerTypeCodes.contains(typeCode) 
            || booleanTypeCode.equals(typeCode);
    }

    private ObjectBean constructSpecialObjectBean(TypedLexicalValue tlv, ValueTypeProfile profile) {
        ObjectBean bean = null;

        String value = tlv.getLexicalForm();
        
        Integer typeCode = profile.getTypeCode();
        if (integerTypeCodes.contains(typeCode)) {
            bean = constructIntegerBean(value);
        } else if (booleanTypeCode.equals(typeCode)) {
            bean = constructBooleanBean(value);
        } 
            
        return bean;
    }

    private ObjectBean constructSpecialObjectBean(Integer id, ValueTypeProfile profile) {
        ObjectBean bean = null;

        Integer typeCode = profile.getTypeCode();
        if (integerTypeCodes.contains(typeCode)) {
            bean = constructIntegerBean(id);
        } else if (booleanTypeCode.equals(typeCode)) {
            bean = constructBooleanBean(id);
        } 
            
        return bean;
    }

    private ObjectBean constructIntegerBean(String value) {
        // A form that is not an int, such as "1.5", or one outside int range, such as "3000000000"
        // for nonNegativeInteger, throws NumberFormatException.
        Integer integerValue = Integer.parseInt(value);
        return constructIntegerBean(integerValue);
    }

    private ObjectBean constructIntegerBean(Integer value) {
        ObjectBean bean = IntegerLiteralBean.INFO.createBean(value);
        // The id equals the value, so negative integers get negative ids.
        bean.setId(value);
        return bean;
    }
    
    private ObjectBean constructBooleanBean(String booleanValue) {
        // "0" and "1" are already ids. An unmapped form such as "yes" yields a null id string, and
        // parseInt then throws NumberFormatException.
        if ("0".equals(booleanValue) || "1".equals(booleanValue)) {
            return constructBooleanBean(Integer.valueOf(booleanValue));
        }
        // For example, "true" maps to "1", so the bean holds true with id 1.
        return constructBooleanBean(booleanValue, booleanValuesMap.get(booleanValue));
    }

    private ObjectBean constructBooleanBean(Integer booleanId) {
        String booleanIdAsString = String.valueOf(booleanId);
        // Id 0 becomes "0", which maps to "false", giving a false bean with id 0.
        return constructBooleanBean(booleanValuesMap.get(booleanIdAsString), booleanIdAsString);
    }

    private ObjectBean constructBooleanBean(String booleanValue, String booleanId) {
        // new Boolean(String) is true only for "true", ignoring case, and false for anything else,
        // including null.
        ObjectBean bean = BooleanLiteralBean.INFO.createBean(new Boolean(booleanValue));
        bean.setId(Integer.parseInt(booleanId));
        return bean;
    }
}
