/*
 * Turns stored statement rows into external Arc and Statement values; each row carries integer ids
 * for subject, predicate and object plus an object type code. Each id is resolved through its
 * ValueSupplier, and the type code selects a ValueTypeProfile from ProfileRegistry. Locale codes
 * restore the language of string literals, and the object's Java value is converted to a
 * TypedLexicalValue by the shared StorageJavaToRdf mapper. All four suppliers are set through the
 * property setters and must be in place before any conversion.
 */
package com.galvofen.wsf.triples.v70.dao.converters;

import com.ibm.tyto.locale.LocaleSupplier;
import com.ibm.ws.fabric.triples.mappers.StorageJavaToRdf;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.SimpleVersionInfo;
import com.galvofen.support.xsd.XsdPlain;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.StringLiteralBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.converters.ToExternal;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal-to-external mapping implementation.
 * 
 * 
 */
public final class ToExternalImpl implements ToExternal {

	private static final StorageJavaToRdf J2R = StorageJavaToRdf.getInstance();

	// vars
	private ValueSupplier _subjectSupplier;
	/**
	 * Subject and predicate suppliers resolve ids only as URI beans; the object supplier also
	 * takes a profile to build typed values.
	 */
	private ValueSupplier _predicateSupplier;
	private ValueSupplier _objectSupplier;

	/**
	 * Maps a locale type code back to the language set on string literals.
	 */
	private LocaleSupplier _localeSupplier;

    /**
     * Builds an arc straight from a Java value, typed by the mapper's usual XSD type for its class
     * rather than by a registry profile.
     */
    public Arc makeArc(CUri subject, CUri predicate, Object javaObj) {
		TypedLexicalValue objAsTlv = toCanonicalRdf(javaObj);
		return makeArc(subject, predicate, objAsTlv);
	}


	/**
	 * The output list keeps the input order, one entry per bean.
	 */
	public List<Statement> toStatements(List<StatementBean> internal) {
		List<Statement> external = new ArrayList<Statement>(internal.size());
		for (StatementBean bean : internal) {
			external.add(toStatement(bean));
		}
		return external;
	}

	public List<Arc> toArcs(List<StatementBean> internal) {
		List<Arc> external = new ArrayList<Arc>(internal.size());
		for (StatementBean bean : internal) {
			external.add(toArc(bean));
		}
		return external;
	}

	public Arc toArc(StatementBean internal) {
		return toArc(internal.getSubjectId(), internal.getPredicateId(), internal.getObjectId(), internal.getObjectType());
	}

	private Statement toStatement(StatementBean internal) {
		// The version-from and version-to numbers each become a separate VersionInfo.
		return new Statement(
			toArc(internal),
			createVersionInfo(internal.getVersionFrom()),
			createVersionInfo(internal.getVersionTo()));
	}

	private Arc makeArc(CUri subject, CUri predicate, TypedLexicalValue object) {
		return Arc.create(subject, predicate, object);
	}


	private Arc toArc(Integer subjectId, Integer predicateId, Integer objectId, Integer objectType) {
		UriBean subjectValue = _subjectSupplier.uriValueFor(subjectId);
		UriBean predicateValue = _predicateSupplier.uriValueFor(predicateId);
		// Example: type code 1002 gets the untyped string profile at 1000, but the original 1002
		// is still passed on for the locale lookup.
		ValueTypeProfile objProfile = ProfileRegistry.profileFor(objectType);
		ObjectBean objValue = _objectSupplier.valueFor(objectId, objProfile);
        replenishLocaleForBean(objValue, objectType);
		return toArc(subjectValue, predicateValue, objValue, objProfile);
	}

    private void replenishLocaleForBean(ObjectBean bean, Integer typeCode) {
        // Only string literal beans with a code of 1000 or more get a language; xsd:string at 999
        // gets none.
        if (typeCode >= ProfileRegistry.FIRST_LOCALE_CODE && bean instanceof StringLiteralBean) {
            ((StringLiteralBean)bean).setLanguage(_localeSupplier.getLocale(typeCode));
        }
    }


	private Arc toArc(UriBean subjectValue, UriBean predicateValue, ObjectBean objValue, ValueTypeProfile objProfile) {
		CUri subjectUri = DaoUtils.toUri(subjectValue.getUri());
		CUri predicateUri = DaoUtils.toUri(predicateValue.getUri());
		Object objAsJava = objValue.toObject();
		TypedLexicalValue objTlv = toTypedLexical(objAsJava, objProfile);
		return makeArc(subjectUri,predicateUri,objTlv);
	}

    private static TypedLexicalValue toCanonicalRdf(Object javaObj) {
		String typicalType = J2R.typicalTargetType(javaObj.getClass());
		// XsdPlain values pass without a typical type and are converted with a null target.
		if (null == typicalType && !(javaObj instanceof XsdPlain))
			throw new IllegalArgumentException("No typical rdf type known for : " + 
				javaObj + " <" + javaObj.getClass() + ">");
		return (TypedLexicalValue) J2R.convert(javaObj, typicalType);
	}

	private TypedLexicalValue toTypedLexical(Object objAsJava, ValueTypeProfile objProfile) {
		// Values already in typed lexical form are used as they are; others are converted to the
		// profile's first type URI.
		if (objAsJava instanceof TypedLexicalValue)
			return (TypedLexicalValue) objAsJava;
		String target = objProfile.getXsdTypes()[0];
		return (TypedLexicalValue) J2R.convert(objAsJava, target);
	}

	private VersionInfo createVersionInfo(Integer version) {
		SimpleVersionInfo info = new SimpleVersionInfo();
		info.setVersionNumber(version);
		return info;
	}


	// properties

	public void setObjectSupplier(ValueSupplier objectSupplier) {
		_objectSupplier = objectSupplier;
	}

	public void setPredicateSupplier(ValueSupplier predicateSupplier) {
		_predicateSupplier = predicateSupplier;
	}

	public void setSubjectSupplier(ValueSupplier subjectSupplier) {
		_subjectSupplier = subjectSupplier;
	}

    public void setLocaleSupplier(LocaleSupplier supplier) {
        _localeSupplier = supplier;
    }
}
