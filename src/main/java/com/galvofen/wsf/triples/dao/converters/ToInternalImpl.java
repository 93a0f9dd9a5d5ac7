package com.galvofen.wsf.triples.dao.converters;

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
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * All four ValueSuppliers must be set through the setters before any conversion. Each bean stores
 * ids from those suppliers, not URIs or literals.
 */
public final class ToInternalImpl implements ToInternal {
    private final Log logger = TriplestoreApiGlobalization.getLog(getClass());
    private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();
    private ValueSupplier _subjectSupplier;
    private ValueSupplier _predicateSupplier;
    private ValueSupplier _objectSupplier;
    private ValueSupplier _partitionSupplier;

    /**
     * Create an internal representation of the modifications in <code>tChanges</code> that can be asserted and
     * retracted against the database. In addition, if partitioning is enabled, the triples modified will be
     * tagged with partition information in the returned <code>InternalChanges</code> bean. The changes in the tChanges
     * object will not be reflected in the database as the result of this call.
     * @param tChanges The bulk changes to be converted.
     * @param partitionUri The CUri of the partition to be modified. May be null if partitioning is not in use.
     * @return A new InternalChanges object to be asserted and retracted against the content DB
     */
    public InternalChanges toInternalChanges(TripleChanges tChanges, CUri partitionUri) {
        // Inserts and deletes are converted first. Script operations are appended after them, so
        // each list keeps that order.
        Integer partitionId = nullSafePartitionId(partitionUri);
        List<StatementBean> toAssert = createStatementBeans(tChanges.getInserts(), partitionId);

        List<StatementBean> toRetract = createStatementBeans(tChanges.getDeletes(), partitionId);
        contributeScriptOperations(tChanges.getChangeScript(), toAssert, toRetract, partitionUri);

        return InternalChanges.wrap(toAssert, toRetract, tChanges, partitionId);
    }

    /**
     * Create a set of statement beans to be asserted for a given set of statements in a WrappedModel object. This
     * method differs from toInternalChanges in a quite subtle way: there is no support for fine-grained
     * asserts, retracts, and modifies; everything in the WrappedModel is assumed to be a new statement and
     * will be asserted into the database.
     * @param wrappedModel The wrapped model to be translated.
     * @param partitionUri The partition the model will be asserted in. May be <code>null</code> when partitioning
     *                     is not in use.
     * @return A set of new StatementBeans corresponding to the statements in the model.
     */
    public Set<StatementBean> createStatementBeans(WrappedModel wrappedModel, CUri partitionUri) {
        String namespacePrefix = wrappedModel.getDefaultNamespace();
        TypedLexicalValue namespaceToAssign = supportedUriTlv(namespacePrefix);
        // Every subject seen is recorded, even one without an ontology statement, so that each
        // subject is checked and completed after the scan.
        Map<CUri, Collection<TypedLexicalValue>> subjectsFound = genericizedHashMap();
        Integer partitionId = nullSafePartitionId(partitionUri);
        Set<StatementBean> asserted = genericizedHashSet();
        StatementCursor cursor = wrappedModel.cursor();
        while (cursor.moveNext()) {
            // Only the subject is checked for null. The predicate and object go on to conversion
            // as they are.
            if (null == cursor.getSubject()) {
                throw new UnsupportedContentException("A statement was found with null subject.");
            }

            CUri subjectUri = DaoUtils.toUri(cursor.getSubject());
            CUri predicateUri = DaoUtils.toUri(cursor.getPredicate());
            TypedLexicalValue objTlv = objectTypedLexicalForCursor(cursor);

            // make sure the ontology restriction is respected
            Collection<TypedLexicalValue> nsValues = subjectsFound.get(subjectUri);
            if (nsValues == null) {
                nsValues = genericizedHashSet();
                subjectsFound.put(subjectUri, nsValues);
            }
            // Only base:ontology statements are collected here. The HashSet counts repeated
            // identical values once.
            if (BaseOntology.Properties.ONTOLOGY_CURI.equals(predicateUri)) {
                nsValues.add(objTlv);
            }

            asserted.add(createStatementBean(subjectUri, predicateUri, objTlv, partitionId));
        }
        // This must run after the whole model is read, because a subject's ontology statement may
        // appear anywhere in the cursor.
        injectNSTriples(asserted, subjectsFound, namespaceToAssign, partitionId);
        return asserted;
    }

    /**
     * Verifies that each subject has at most one ontology value, matching the namespace to assign, and adds
     * the ontology triple for subjects that have none.
     */
    private void injectNSTriples(Set<StatementBean> asserted, Map<CUri, Collection<TypedLexicalValue>> subjectsFound, TypedLexicalValue namespaceToAssign, Integer partitionId) {
        for (CUri subject : subjectsFound.keySet()) {
            Collection<TypedLexicalValue> nsValues = subjectsFound.get(subject);
            checkOneNS(nsValues, namespaceToAssign);
            // A subject without an ontology statement gets one pointing at the model's default
            // namespace. For example, a subject s in a model with default namespace N gains (s,
            // base:ontology, N).
            if (nsValues.size() == 0) {
                asserted.add(createStatementBean(
                        subject,
                        BaseOntology.Properties.ONTOLOGY_CURI,
                        namespaceToAssign,
                        partitionId));
            }
        }
    }

    /**
     * More than one distinct ontology value for a subject is rejected. So is a single value that
     * differs from the model's default namespace.
     */
    private void checkOneNS(Collection<TypedLexicalValue> nsValues, TypedLexicalValue namespaceToAssign) {
        if (nsValues.size() > 1) {
            StringBuffer buf = new StringBuffer();
            buf.append("Ontology [" + namespaceToAssign.getLexicalForm() + "] contains assertions from ");
            buf.append(nsValues.toString());

            throw new UnsupportedContentException(buf.toString());
        }

        if (nsValues.size() == 1 && !nsValues.iterator().next().equals(namespaceToAssign)) {
            throw new UnsupportedContentException("A base:ontology triple " +
                    "was found - " + nsValues.iterator().next() + " which did not " +
                    "match xml:base - " + namespaceToAssign);
        }
    }

    /**
     * Operations are handled in script order and appended to the given lists in place. An
     * unsupported operation type throws after the earlier operations have already been added.
     */
    private void contributeScriptOperations(ChangeScript source, List<StatementBean> assertsList, List<StatementBean> retractsList, CUri partitionUri) {
        Integer partitionId = nullSafePartitionId(partitionUri);

        for (Object object : source.getOperations()) {
            TripleOp op = (TripleOp) object;
            if (op instanceof TripleAssert) {
                TripleAssert assertOp = (TripleAssert) op;
                assertsList.add(createStatementBean(assertOp.getArc(), partitionId));
            } else if (op instanceof TripleRetract) {
                TripleRetract retractOp = (TripleRetract) op;
                // A retract pattern may leave the subject, predicate or object null. Those parts
                // become null ids in the bean.
                retractsList.add(createStatementBean(retractOp.getArcPattern(), partitionId));
            } else {
                MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.triple-operation-unsupported");
                mlMsg.addArgument(op);
                throw new UnsupportedOperationException(mlMsg.toString());
            }
        }
    }

    private List<StatementBean> createStatementBeans(Collection<Arc> arcs, Integer partitionId) {
        List<StatementBean> beans = new ArrayList<StatementBean>();
        for (Arc arc : arcs) {
            beans.add(createStatementBean(arc, partitionId));
        }
        return beans;
    }

    private StatementBean createStatementBean(StatementPattern statementPattern, Integer partitionId) {
        ensureSupportedStatementPattern(statementPattern);
        return createStatementBean(
                statementPattern.getSubject(),
                statementPattern.getPredicate(),
                statementPattern.getObject(),
                partitionId);
    }

    /**
     * A namespace on a pattern is accepted only when the subject is present and lies in that
     * namespace. In that case the namespace is implied by the subject and is not stored. Patterns
     * tied to a version are always rejected.
     */
    private void ensureSupportedStatementPattern(StatementPattern statementPattern) {
        CUri patternNamespace = statementPattern.getNamespace();
        CUri patternSubject = statementPattern.getSubject();
        if (null != patternNamespace &&
                (null == patternSubject || !patternSubject.getNamespaceUri().equals(patternNamespace))) {
            String msg = TLNS.getMLMessage("api.daoconverter.statement-patterns-with-namespace-unsupported").toString();
            throw new UnsupportedOperationException(msg);
        }
        if (null != statementPattern.getVersion()) {
            String msg = TLNS.getMLMessage("api.daoconverter.specific-version-statement-patterns-unsupported").toString();
            throw new UnsupportedOperationException(msg);
        }
    }

    private StatementBean createStatementBean(Arc arc, Integer partitionId) {
        return createStatementBean(
                arc.getSubject(),
                arc.getPredicate(),
                arc.getObject(),
                partitionId);
    }

    /**
     * Namespaces are validated before any supplier lookup, so an invalid URI fails before any
     * value is loaded or created. Null parts give null ids, and a null object also gives a null
     * type code.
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
            ValueTypeProfile objProfile = ProfileRegistry.profileFor(objTlv.getType());
            if (logger.isDebugEnabled()) {
                MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.value-type-profile-for-typed-lexical");
                mlMsg.addArgument(objTlv.toString());
                mlMsg.addArgument(objProfile.toString());
                logger.debug(mlMsg);
            }
            ObjectBean objectValue = loadObjectValue(objTlv, objProfile);
            objectId = objectValue.getId();
            // The type code comes from the profile, so the same lexical form under a different
            // type maps to a different profile.
            typeCode = objProfile.getTypeCode();
        }
        return createStatementBean(subjectId, predicateId, objectId, typeCode, partitionId);
    }

    private void validateNamespaces(CUri subjUri, CUri predUri, TypedLexicalValue objTlv) {
        verifyValidNamespace(subjUri);
        verifyValidNamespace(predUri);
        if (null != objTlv &&
                "http://www.w3.org/2001/XMLSchema#anyURI" == objTlv.getType()) {
            verifyValidNamespace(CUri.create(objTlv.getLexicalForm()));
        }
    }

    /**
     * A null URI passes. A URI whose namespace cannot be derived is rejected with a
     * RuntimeException that wraps the conversion failure.
     */
    private void verifyValidNamespace(CUri uri) {
        try {
            if (null != uri) {
                URIs.getNamespace(uri.asUri());
            }
        } catch (CouldNotConvertException cnce) {
            MLMessage mlMsg = TLNS.getMLMessage("api.daoconverter.invalid-uri-namespace");
            mlMsg.addArgument(uri);
            throw new RuntimeException(mlMsg.toString(), cnce);
        }
    }

    private StatementBean createStatementBean(Integer subjectId, Integer predicateId, Integer objectId, Integer objectTypeCode, Integer partitionId) {
        StatementBean statement = new StatementBean();
        statement.setSubjectId(subjectId);
        statement.setPredicateId(predicateId);
        statement.setObjectId(objectId);
        statement.setObjectType(objectTypeCode);
        statement.setPartitionId(partitionId);
        return statement;
    }

    private TypedLexicalValue objectTypedLexicalForCursor(StatementCursor cursor) {
        final TypedLexicalValue tlv;
        // A literal takes precedence. Otherwise the resource reference is turned into a URI-typed
        // value.
        if (null == cursor.getLiteral()) {
            tlv = TypedLexicalValue.forUri(DaoUtils.toUri(cursor.getUriRef()));
        } else {
            tlv = cursor.getLiteral();
        }
        return tlv;
    }

    private UriBean loadSubjectValue(CUri subjectUri) {
        return _subjectSupplier.uriValueFor(subjectUri);
    }

    private UriBean loadPredicateValue(CUri predicateUri) {
        return _predicateSupplier.uriValueFor(predicateUri);
    }

    /**
     * Obtains the value object (previously existing or newly created) that corresponds to the given TypedLexicalValue.
     *
     * @param objTlv -- content for value; may not be null
     * @param xsdType -- URI describing the type to use
     *
     * @return non-null value object
     */
    public ObjectBean loadObjectValue(TypedLexicalValue objTlv, String xsdType) {
        ValueTypeProfile objProfile = ProfileRegistry.profileFor(xsdType);
        return loadObjectValue(objTlv, objProfile);
    }

    /**
     * Obtains the value object (previously existing or newly created) that corresponds to the given TypedLexicalValue.
     * @param objTlv -- content for value; may not be null
     * @param objProfile -- profile describing the type to use
     *
     * @return non-null value object
     */
    public ObjectBean loadObjectValue(TypedLexicalValue objTlv, ValueTypeProfile objProfile) {
        return _objectSupplier.valueFor(objTlv, objProfile);
    }

    /**
     * Obtains the partition bean (previously existing or newly created) that corresponds to the given partition URI.
     *
     * @param partitionUri -- partition uri to load or create
     *
     * @return non-null partition object
     */
    public UriBean loadPartitionValue(CUri partitionUri) {
        return _partitionSupplier.uriValueFor(partitionUri);
    }

    /**
     * With no partition, the id is null and no supplier lookup happens.
     */
    private Integer nullSafePartitionId(CUri partitionUri) {
        return null == partitionUri ? null : loadPartitionValue(partitionUri).getId();
    }

    public void setObjectSupplier(ValueSupplier objectSupplier) {
        _objectSupplier = objectSupplier;
    }

    public void setPredicateSupplier(ValueSupplier predicateSupplier) {
        _predicateSupplier = predicateSupplier;
    }

    public void setSubjectSupplier(ValueSupplier subjectSupplier) {
        _subjectSupplier = subjectSupplier;
    }

    public void setPartitionSupplier(ValueSupplier supplier) {
        _partitionSupplier = supplier;
    }

    private static <K, V> Map<K, V> genericizedHashMap() {
        return new HashMap<K, V>();
    }

    private static <T> HashSet<T> genericizedHashSet() {
        return new HashSet<T>();
    }

    private static TypedLexicalValue supportedUriTlv(String ns) {
        try {
            // A default namespace that is not valid URI syntax is reported as
            // UnsupportedContentException.
            return TypedLexicalValue.forUri(new URI(ns));
        } catch (URISyntaxException e) {
            throw new UnsupportedContentException(e);
        }
    }
}
