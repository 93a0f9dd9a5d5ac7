package com.galvofen.wsf.modelstore.impl;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScriptImpl;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.StatementPattern;
import com.galvofen.fabric.triples.TripleAssert;
import com.galvofen.fabric.triples.TripleRetract;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.support.trackingmap.MultiValueMap;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.ApplyModelChangesFailure;
import com.galvofen.wsf.modelstore.assertions.ModelConditionTransformSystem;
import com.galvofen.wsf.modelstore.changes.ApplyChangesReport;
import com.galvofen.wsf.storage.changes.ObjectChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Maps the calls of the model layer onto a triple store: queries become subset specifications,
 * model changes become triple changes, and properties are read from statements. Versions are
 * store versions; -1 is the current one.
 */
public abstract class ModelTripleAdapter implements MetadataRegistryLookup {

    /** The log of the model layer. */
    protected static final Log GENERAL_LOG = ModelStoreGlobalization.getLog(ModelTripleAdapter.class);

    private TripleStore _tripleStore;

    private ModelConditionTransformSystem _modelConditions;

    /** @return the store */
    public TripleStore getTripleStore() {
        return _tripleStore;
    }

    /** @param store the store */
    public void setTripleStore(TripleStore store) {
        _tripleStore = store;
    }

    /** @param modelConditions turns the conditions of model changes into store conditions */
    public void setModelConditions(ModelConditionTransformSystem modelConditions) {
        _modelConditions = modelConditions;
    }

    /**
     * @param version a version
     * @return the current version for -1, else the version
     */
    protected long concreteVersion(long version) {
        return -1 == version ? getTripleStore().getCurrentVersion() : version;
    }

    /**
     * Forgets cached metadata of the schema from a version on.
     *
     * @param fromVersion the first version whose schema may have changed
     */
    protected abstract void flushMetadataRegistry(long fromVersion);

    /**
     * @param spec the query
     * @return all result rows
     */
    public TripleResultSet findAll(SubsetSpecification spec) {
        List<List<TypedLexicalValue>> rows = new ArrayList<List<TypedLexicalValue>>();
        for (TypedLexicalValue[] row : getTripleStore().resultsForQuery(spec)) {
            rows.add(Arrays.asList(row));
        }
        return new TripleResultSet(rows);
    }

    /**
     * @param iface the type of the first result column
     * @param queryName the name of the query (for logs)
     * @param spec the query
     * @return the first column of every result row as that type
     */
    public <T> List<? extends T> find(Class<T> iface, String queryName, SubsetSpecification spec) {
        return findAll(spec).listAs(1, iface);
    }

    /**
     * @param version a version
     * @param subjects the subjects
     * @param predicates the predicates to read
     * @return the Java values of those predicates by subject and predicate; subjects without
     *         any are left out
     */
    public Map<CUri, Map<CUri, Set<Object>>> loadProperties(long version, Collection<? extends CUri> subjects,
            Set<CUri> predicates) {
        Map<CUri, Map<CUri, Set<Object>>> out = new LinkedHashMap<CUri, Map<CUri, Set<Object>>>();
        for (Statement s : getTripleStore().filteredStatementsForSubjects(concreteVersion(version),
                new ArrayList<CUri>(subjects), predicates)) {
            out.computeIfAbsent(s.getArc().getSubject(), k -> new LinkedHashMap<CUri, Set<Object>>())
                    .computeIfAbsent(s.getArc().getPredicate(), k -> new LinkedHashSet<Object>())
                    .add(toJava(s.getArc().getObject()));
        }
        return out;
    }

    /**
     * @param version a version
     * @param subject a subject
     * @return its values by predicate
     */
    public Map<CUri, Set<TypedLexicalValue>> loadRawProperties(long version, CUri subject) {
        Map<CUri, Set<TypedLexicalValue>> out = new LinkedHashMap<CUri, Set<TypedLexicalValue>>();
        for (Statement s : getTripleStore().allStatementsForSubject(concreteVersion(version), subject)) {
            out.computeIfAbsent(s.getArc().getPredicate(), k -> new LinkedHashSet<TypedLexicalValue>())
                    .add(s.getArc().getObject());
        }
        return out;
    }

    /**
     * @param version a version
     * @param subject a subject
     * @return its Java values by predicate
     */
    public MultiValueMap<URI, Object> getAllProperties(long version, URI subject) {
        MultiValueMap<URI, Object> out = new MultiValueMap<URI, Object>();
        for (Statement s : getTripleStore().allStatementsForSubject(concreteVersion(version), CUri.create(subject))) {
            out.add(s.getArc().getPredicate().asUri(), toJava(s.getArc().getObject()));
        }
        return out;
    }

    // the Java value the store's profile of the value's type gives
    private static Object toJava(TypedLexicalValue value) {
        return ProfileRegistry.profileFor(value.getType()).asJavaValue(value);
    }

    /**
     * @param version a concrete version
     * @param subject a subject
     * @return the commit time of the version that introduced the subject, or null when that is
     *         none or later than the version
     */
    public Date getCreatedDateForSubject(long version, CUri subject) {
        VersionInfo introduced = getTripleStore().subjectIntroducedAt(subject);
        return null == introduced || introduced.getVersionNumber() > version ? null : introduced.getCommitTime();
    }

    /**
     * @param version a concrete version
     * @param subject a subject
     * @return the commit time of the last version at or before the version that added or removed
     *         a statement of the subject, or null
     */
    public Date getModifiedDateForSubject(long version, URI subject) {
        long modified = -1;
        for (Statement s : getTripleStore().allStatementsForSubjectIncludingRemoved(CUri.create(subject))) {
            for (VersionInfo v : new VersionInfo[] {s.getVersionFrom(), s.getVersionTo()}) {
                if (v.getVersionNumber() <= version) {
                    modified = Math.max(modified, v.getVersionNumber());
                }
            }
        }
        return -1 == modified ? null : getTripleStore().getVersionInfo(modified).getCommitTime();
    }

    /**
     * @param fromVersion the first version
     * @param toVersion the last version
     * @return the VersionInfo of every version in the range
     */
    public List getVersionInfo(long fromVersion, long toVersion) {
        return getTripleStore().getVersionInfo(fromVersion, toVersion, true);
    }

    /**
     * @param submissionId a submission id
     * @return the version of the submission, or null
     */
    public VersionInfo findVersionForSubmission(String submissionId) {
        return getTripleStore().findVersionForSubmission(submissionId);
    }

    /**
     * @param changeListId a change list id
     * @return the version of the change list, or null
     */
    public VersionInfo findVersionForChangeList(String changeListId) {
        return getTripleStore().findVersionForChangeList(changeListId);
    }

    /** @param version the version whose content becomes current again in a new version */
    public void revertToVersion(long version) {
        getTripleStore().revertToVersion(version);
        flushMetadataRegistry(version + 1);
    }

    /**
     * @param changes the changes
     * @param atVersion the version that must still be current, or -1 to apply regardless
     * @return the new version
     */
    public long applyObjectChanges(ObjectChanges changes, long atVersion) {
        ModelChanges asModelChanges = new ModelChanges();
        asModelChanges.addAllOperations(changes.getScript().getOperations());
        return apply(toTripleChanges(asModelChanges), atVersion);
    }

    /**
     * @param changes the changes; ones with a basis version are applied only at that version
     * @return the new version
     * @throws ApplyModelChangesFailure when the store refuses the changes
     * @throws VersionMismatchException when another version was committed since the basis
     */
    public long applyChanges(ModelChanges changes) {
        return apply(toTripleChanges(changes), changes.getBasisVersion());
    }

    /**
     * @param changes the changes
     * @param atVersion the version that must still be current
     * @return the new version
     * @throws VersionMismatchException when another version was committed since
     */
    public long applyChanges(ModelChanges changes, long atVersion) throws VersionMismatchException {
        return apply(toTripleChanges(changes), atVersion);
    }

    /**
     * @param changes the changes
     * @return what applying them would find
     */
    public ApplyChangesReport testChanges(ModelChanges changes) {
        return new ApplyChangesReport(getTripleStore().testChanges(toTripleChanges(changes)));
    }

    /**
     * @param baseVersion the version before the changes
     * @param targetVersion the version after them
     * @return the net retractions, then the net assertions, between the two versions
     */
    public ModelChanges listChanges(long baseVersion, long targetVersion) {
        TripleChanges tc = getTripleStore().listChanges(baseVersion, targetVersion);
        List<ChangeOperation> ops = new ArrayList<ChangeOperation>();
        for (Arc arc : tc.getDeletes()) {
            ops.add(ChangeOperation.retractArc(arc.getSubject(), arc.getPredicate(), arc.getObject()));
        }
        for (Arc arc : tc.getInserts()) {
            ops.add(ChangeOperation.assertArc(arc.getSubject(), arc.getPredicate(), arc.getObject()));
        }
        ModelChanges changes = new ModelChanges();
        changes.addAllOperations(ops);
        changes.setSubmitter(tc.getSubmitter());
        return changes;
    }

    private long apply(TripleChanges changes, long atVersion) {
        try {
            return -1 == atVersion ? getTripleStore().applyChanges(changes)
                    : getTripleStore().applyChanges(changes, atVersion).getVersionNumber();
        } catch (ApplyChangesFailure e) {
            throw new ApplyModelChangesFailure(e);
        }
    }

    private TripleChanges toTripleChanges(ModelChanges changes) {
        ChangeScriptImpl script = new ChangeScriptImpl();
        for (ChangeOperation op : changes.getOperations()) {
            Arc arc = Arc.create(op.getSubject(), op.getPredicate(), op.getObject());
            script.addTripleOp(op.isAssert() ? TripleAssert.create(arc) : TripleRetract.create(StatementPattern.forArc(arc)));
        }
        TripleChanges tc = new TripleChanges();
        tc.setChangeScript(script);
        tc.setSubmitter(changes.getSubmitter());
        for (Object condition : changes.getPreConditions()) {
            tc.getPreconditions().add(toTripleCondition(condition));
        }
        for (Object condition : changes.getPostConditions()) {
            tc.getPostconditions().add(toTripleCondition(condition));
        }
        return tc;
    }

    private TripleCondition toTripleCondition(Object condition) {
        return null == _modelConditions ? (TripleCondition) condition : _modelConditions.transform(condition);
    }
}
