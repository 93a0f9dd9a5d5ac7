/*
 * Converts triple change sets and RDF model content into StatementBeans that hold integer ids for
 * subject, predicate, object, object type and partition, each id resolved through an injected
 * supplier. toInternalChanges converts the inserted and deleted arcs, appends the change script's
 * asserts and retracts, and wraps the results with the source changes. createStatementBeans walks
 * a model cursor and then gives each subject an ontology statement if it has none, rejecting
 * content whose ontology statements disagree with the model's default namespace. Every path ends
 * in the four-argument createStatementBean, which checks namespaces and resolves ids, so the
 * suppliers must be set through the setters before any conversion.
 */
package com.galvofen.wsf.triples.v70.dao.converters;

import com.ibm.tyto.locale.LocaleSupplier;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScript;
import com.galvofen.fabric.triples.StatementPattern;
import com.galvofen.fabric.triples.TripleAssert;
import com.galvofen.fabric.triples.TripleOp;
import com.galvofen.fabric.triples.TripleRetract;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.jena.StatementCursor;
import com.galvofen.support.jena.WrappedModel;
import com.galvofen.wsf.support.types.CouldNotConvertException;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.support.uri.URIs;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.converters.ToInternal;
import com.galvofen.wsf.triples.dao.converters.UnsupportedContentException;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Concrete implementation for converter from w3c objects into internal representations; converting changes into
 * statement beans.
 */
public final class ToInternalImpl implements ToInternal {
    /**
     * Used only to log, at debug level, which value type profile was chosen for an object value.
     */
    private final Log logger = TriplestoreApiGlobalization.getLog(getClass());
    private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();
    /**
     * Set through the setters; each is dereferenced on every lookup of its kind, so an unset
     * supplier fails on first use.
     */
    private ValueSupplier _subjectSupplier;
    private ValueSupplier _predicateSupplier;
    private ValueSupplier _objectSupplier;
    private ValueSupplier _partitionSupplier;
    /**
     * Consulted only for literals that carry a language but no datatype.
     */
    private LocaleSupplier _localeSupplier;

    /** {@inheritDoc} */
    public InternalChanges toInternalChanges(TripleChanges tChanges, CUri partition) {
        // A null partition yields a null partition id on every bean produced below.
        Integer partitionId = nullSafePartitionId(partition);
        List<StatementBean> toAssert = createStatementBeans(tChanges.getInserts(), partitionId);
        List<StatementBean> toRetract = createStatementBeans(tChanges.getDeletes(), partitionId);
        // Script operations are appended after the converted inserts and deletes, so each list
        // holds the plain arcs first and the script's operations after them.
        contributeScriptOperations(tChanges.getChangeScript(), toAssert, toRetract, partition);
        return InternalChanges.wrap(toAssert, toRetract, tChanges, partitionId);
    }

    /** {@inheritDoc} */
    public Set<StatementBean> createStatementBeans(WrappedModel content, CUri partition) {
        // The default namespace is parsed before any statement is read, so a malformed namespace
        // rejects the content before any supplier is called.
        TypedLexicalValue namespaceToAssign = supportedUriTlv(content.getDefaultNamespace());
        // Holds every subject seen, mapped to the objects of its ontology statements; a subject
        // with no such statement still gets a key with an empty set, which is what injectNSTriples
        // looks for.
        Map<CUri, Collection<TypedLexicalValue>> subjectsFound = genericizedHashMap();
        Integer partitionId = nullSafePartitionId(partition);
        Set<StatementBean> asserted = genericizedHashSet();
        StatementCursor cursor = content.cursor();
        while (cursor.moveNext()) {
            if (null == cursor.getSubject()) {
                throw new UnsupportedContentException("A statement was found with null subject.");
            }

            CUri subjectUri = DaoUtils.toUri(cursor.getSubject());
            CUri predicateUri = DaoUtils.toUri(cursor.getPredicate());

            TypedLexicalValue objTlv = objectTypedLexicalForCursor(cursor);
            // The set is created on a subject's first statement, whatever its predicate.
            Collection<TypedLexicalValue> nsValues = subjectsFound.get(subjectUri);
            if (nsValues == null) {
                nsValues = genericizedHashSet();
                subjectsFound.put(subjectUri, nsValues);
            }
            // Only objects of the ontology predicate are collected; every statement, this one
            // included, is still converted below.
            if (BaseOntology.Properties.ONTOLOGY_CURI.equals(predicateUri)) {
                nsValues.add(objTlv);
            }
            asserted.add(createStatementBean(subjectUri, predicateUri, objTlv, partitionId));
        }
        // Injection runs only after the whole cursor is read, so the per-subject checks see all of
        // that subject's ontology statements.
        injectNSTriples(asserted, subjectsFound, namespaceToAssign, partitionId);
        return asserted;
    }

    /** Adds an ontology statement for every subject that has none of its own. */
    private void injectNSTriples(Set<StatementBean> asserted, Map<CUri, Collection<TypedLexicalValue>> subjectsFound,
            TypedLexicalValue namespaceToAssign, Integer partitionId) {
        // For example, with default namespace N, a subject with no ontology statement gets one
        // pointing at N; a subject already pointing at N gets nothing more.
        for (CUri subject : subjectsFound.keySet()) {
            Collection<TypedLexicalValue> nsValues = subjectsFound.get(subject);
            // Throws unless the subject has no ontology value or exactly one equal to the
            // namespace, so only the empty case is left to handle.
            checkOneNS(nsValues, namespaceToAssign);
            if (nsValues.size() == 0) {
                asserted.add(createStatementBean(subject, BaseOntology.Properties.ONTOLOGY_CURI, namespaceToAssign,
                        partitionId));
            }
        }
    }

    /**
     * Ensure there's only one final ontology, and that it matches the namespace to assign.
     */
    private void checkOneNS(Collection<TypedLexicalValue> nsValues, TypedLexicalValue namespaceToAssign) {
        // Values are held in a set, so two statements with the same ontology value count once;
        // only two distinct values reach this error.
        if (nsValues.size() > 1) {
            StringBuffer buf = new StringBuffer();
            buf.append("Ontology [" + namespaceToAssign.getLexicalForm() + "] contains assertions from ");
            buf.append(nsValues.toString());
            throw new UnsupportedContentException(buf.toString());
        } else if (nsValues.size() == 1 && !nsValues.iterator().next().equals(namespaceToAssign)) {
            throw new UnsupportedContentException("A base:ontology triple was found - " + nsValues.iterator().next()
                    + " which did not match xml:base - " + namespaceToAssign);
        }
    }

    /** Walk the scripts operations, turn each into an assert or retract. */
    private void contributeScriptOperations(ChangeScript source, List<StatementBean> toAssert,
            List<StatementBean> toRetract, CUri partition) {
        Integer partitionId = nullSafePartitionId(partition);
        // Operations are handled in script order, and the first unsupported one aborts the whole
        // conversion.
        for (Iterator opIterator = source.getOperations().iterator(); opIterator.hasNext();) {
            TripleOp op = (TripleOp) opIterator.next();
            if (op instanceof TripleAssert) {
                TripleAssert assertOp = (TripleAssert) op;
                toAssert.add(createStatementBean(assertOp.getArc(), partitionId));
            } else if (op instanceof TripleRetract) {
                TripleRetract retractOp = (TripleRetract) op;
                toRetract.add(createStatementBean(retractOp.getArcPattern(), partitionId));
            } else {
                MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.triple-operation-unsupported");
                mlMsg.addArgument(op);
                throw new UnsupportedOperationException(mlMsg.toString());
            }
        }
    }

    /**
     * Beans keep the order in which the collection's iterator returns the arcs.
     */
    private List<StatementBean> createStatementBeans(Collection<Arc> arcs, Integer partitionId) {
        List<StatementBean> beans = new ArrayList<StatementBean>();
        for (Iterator arcIterator = arcs.iterator(); arcIterator.hasNext();) {
            Arc arc = (Arc) arcIterator.next();
            beans.add(createStatementBean(arc, partitionId));
        }
        return beans;
    }

    /**
     * Used for retract patterns; a null subject, predicate or object in the pattern carries
     * through as a null id on the bean.
     */
    private StatementBean createStatementBean(StatementPattern statementPattern, Integer partitionId) {
        ensureSupportedStatementPattern(statementPattern);

        return createStatementBean(statementPattern.getSubject(), statementPattern.getPredicate(), statementPattern
                .getObject(), partitionId);
    }

    /**
     * A pattern is accepted only if it has no namespace, or its subject is non-null and lies in
     * that namespace, and only if it names no version.
     */
    private void ensureSupportedStatementPattern(StatementPattern statementPattern) {
        CUri patternNamespace = statementPattern.getNamespace();
        CUri patternSubject = statementPattern.getSubject();

        // For example, a namespace with a null subject throws, as does a subject whose namespace
        // differs from the pattern's.
        if ((null != patternNamespace)
                && (null == patternSubject || !patternSubject.getNamespaceUri().equals(patternNamespace))) {
            String msg = TLNS.getMLMessage("api.daoconverter.statement-patterns-with-namespace-unsupported")
                    .toString();
            throw new UnsupportedOperationException(msg);
        }

        if (null != statementPattern.getVersion()) {
            String msg = TLNS.getMLMessage("api.daoconverter.specific-version-statement-patterns-unsupported")
                    .toString();
            throw new UnsupportedOperationException(msg);
        }
    }

    private StatementBean createStatementBean(Arc arc, Integer partitionId) {
        return createStatementBean(arc.getSubject(), arc.getPredicate(), arc.getObject(), partitionId);
    }

    /**
     * Namespaces are checked before any supplier is called, so an invalid URI never reaches the
     * suppliers.
     */
    private StatementBean createStatementBean(CUri subjUri, CUri predUri, TypedLexicalValue objTlv, Integer partitionId) {
        validateNamespaces(subjUri, predUri, objTlv);
        Integer subjectId = null == subjUri ? null : loadSubjectValue(subjUri).getId();
        Integer predicateId = null == predUri ? null : loadPredicateValue(predUri).getId();

        Integer objectId;
        Integer typeCode;
        if (null == objTlv) {
            objectId = null;
            typeCode = null;
        } else {
            // The profile is looked up from the datatype even when it is null, as it is for a
            // language-tagged literal.
            ValueTypeProfile objProfile = ProfileRegistry.profileFor(objTlv.getType());

            if (logger.isDebugEnabled()) {
                MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.value-type-profile-for-typed-lexical");
                mlMsg.addArgument(objTlv.toString());
                mlMsg.addArgument(objProfile.toString());
                logger.debug(mlMsg);
            }

            ObjectBean objectValue = loadObjectValue(objTlv, objProfile);
            objectId = objectValue.getId();
            // For a language-tagged literal this is the locale id; otherwise it is the profile's
            // type code.
            typeCode = loadTypeCode(objTlv, objProfile);

            // If neither gives a code, the first locale code is stored so the object type is never
            // null for a non-null object.
            if (null == typeCode) {
                typeCode = ProfileRegistry.FIRST_LOCALE_CODE;
            }
        }

        return createStatementBean(subjectId, predicateId, objectId, typeCode, partitionId);
    }

    private void validateNamespaces(CUri subjUri, CUri predUri, TypedLexicalValue objTlv) {
        verifyValidNamespace(subjUri);
        verifyValidNamespace(predUri);
        if (null != objTlv && "http://www.w3.org/2001/XMLSchema#anyURI" == objTlv.getType()) {
            // The object's lexical form is parsed as a URI so that it faces the same namespace
            // check as subject and predicate.
            verifyValidNamespace(CUri.create(objTlv.getLexicalForm()));
        }
    }

    /**
     * A null URI passes; a URI whose namespace cannot be derived raises a RuntimeException
     * carrying the localized message and the original cause.
     */
    private void verifyValidNamespace(CUri uri) {
        try {
            if (null != uri) {
                // The returned namespace is discarded; the call is made only to see whether it
                // throws.
                URIs.getNamespace(uri.asUri());
            }
        } catch (CouldNotConvertException cnce) {
            MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.invalid-uri-namespace");
            mlMsg.addArgument(uri);
            throw new RuntimeException(mlMsg.toString(), cnce);
        }
    }

    private StatementBean createStatementBean(Integer subjectId, Integer predicateId, Integer objectId,
            Integer objectTypeCode, Integer partitionId) {
        StatementBean statement = new StatementBean();
        statement.setSubjectId(subjectId);
        statement.setPredicateId(predicateId);
        statement.setObjectId(objectId);
        statement.setObjectType(objectTypeCode);
        statement.setPartitionId(partitionId);
        return statement;
    }

    /**
     * Given a cursor, return just the typed lexical form for the object in that statement.
     * 
     * @param cursor
     *            a jena cursor
     * @return a typed lexical that represents the object of the statement the cursor is currently over
     */
    private TypedLexicalValue objectTypedLexicalForCursor(StatementCursor cursor) {
        TypedLexicalValue tlv;
        // A statement without a literal has a resource object, which is recorded as a URI-typed
        // value.
        if (null == cursor.getLiteral()) {
            tlv = TypedLexicalValue.forUri(DaoUtils.toUri(cursor.getUriRef()));
        } else {
            tlv = cursor.getLiteral();
        }
        return tlv;
    }

    /**
     * Subject and predicate ids come from separate suppliers, so the same URI may map to different
     * ids in each role.
     */
    private UriBean loadSubjectValue(CUri subjectUri) {
        return _subjectSupplier.uriValueFor(subjectUri);
    }

    private UriBean loadPredicateValue(CUri predicateUri) {
        return _predicateSupplier.uriValueFor(predicateUri);
    }

    /** {@inheritDoc} */
    public ObjectBean loadObjectValue(TypedLexicalValue objTlv, String xsdType) {
        // Resolves the profile from the XSD type name, then loads the value the same way as
        // statement conversion does.
        ValueTypeProfile objProfile = ProfileRegistry.profileFor(xsdType);
        return loadObjectValue(objTlv, objProfile);
    }

    public ObjectBean loadObjectValue(TypedLexicalValue objTlv, ValueTypeProfile objProfile) {
        return _objectSupplier.valueFor(objTlv, objProfile);
    }

    /** {@inheritDoc} */
    public UriBean loadPartitionValue(CUri partitionUri) {
        return _partitionSupplier.uriValueFor(partitionUri);
    }

    /**
     * Looks the partition up on each call; callers hold the resulting id rather than calling this
     * per statement.
     */
    private Integer nullSafePartitionId(CUri partitionUri) {
        return null == partitionUri ? null : loadPartitionValue(partitionUri).getId();
    }

    /** {@inheritDoc} */
    public void setObjectSupplier(ValueSupplier objectSupplier) {
        _objectSupplier = objectSupplier;
    }

    /** {@inheritDoc} */
    public void setPredicateSupplier(ValueSupplier predicateSupplier) {
        _predicateSupplier = predicateSupplier;
    }

    /** {@inheritDoc} */
    public void setSubjectSupplier(ValueSupplier subjectSupplier) {
        _subjectSupplier = subjectSupplier;
    }

    /** {@inheritDoc} */
    public void setPartitionSupplier(ValueSupplier supplier) {
        _partitionSupplier = supplier;
    }

    /** {@inheritDoc} */
    public void setLocaleSupplier(LocaleSupplier supplier) {
        _localeSupplier = supplier;
    }

    /**
     * These helpers let the compiler infer the generic types from the assignment target.
     */
    private static <K, V> Map<K, V> genericizedHashMap() {
        return new HashMap<K, V>();
    }

    private static <T> HashSet<T> genericizedHashSet() {
        return new HashSet<T>();
    }

    /**
     * A syntax error in the namespace is rethrown as unsupported content with the parse error as
     * its cause.
     */
    private static TypedLexicalValue supportedUriTlv(String ns) {
        try {
            return TypedLexicalValue.forUri(new URI(ns));
        } catch (URISyntaxException e) {
            throw new UnsupportedContentException(e);
        }
    }

    /**
     * For example, a literal with language "en" and no datatype gets the locale supplier's id for
     * "en"; a typed literal gets its profile's code, which the caller replaces with the first
     * locale code if it is null.
     */
    private Integer loadTypeCode(TypedLexicalValue tlv, ValueTypeProfile profile) {
        if (null == tlv.getType() && null != tlv.getLanguage()) {
            return _localeSupplier.getLocaleId(tlv.getLanguage());
        } else {
            return profile.getTypeCode();
        }
    }
}
