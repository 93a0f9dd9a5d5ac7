/*
 * Gives access to a model store by handing nearly every query, download, namespace replacement and
 * change application to one OwlAwareDelegate, which holds the triple store, ontology settings and
 * metadata registry. Queries become subset specifications, with debug logging before and after
 * each one. Change application picks a strategy, lets it transmute the changes, and passes the
 * result to the delegate. A governed store also sends changes through the journal, applies them
 * against the version read at the start of the attempt, fires a commit event, and retries on
 * conflict. Setters configure the delegate, and initialize() then starts it and installs the
 * strategy.
 */
package com.galvofen.wsf.modelstore.impl;

import com.ibm.tyto.feature.FeatureUnsupportedException;
import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.governance.events.GovernanceEvent;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.journal.ModelAccessInternal;
import com.ibm.tyto.query.result.ModelQueryResult;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.configure.InstanceAccessBuilder;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.model.ModelContent;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.cleanser.OntologyCleanser;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.support.trackingmap.MultiValueMap;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.ApplyModelChangesFailure;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.assertions.ModelConditionTransformSystem;
import com.galvofen.wsf.modelstore.changes.ApplyChangesReport;
import com.galvofen.wsf.modelstore.changes.ApplyChangesStrategy;
import com.galvofen.wsf.modelstore.changes.strategy.NullApplyChangesStrategy;
import com.galvofen.wsf.modelstore.query.FilteredQuery;
import com.galvofen.wsf.storage.changes.ObjectChangeScript;
import com.galvofen.wsf.storage.changes.ObjectChanges;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilder;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilderAware;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreInternal;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.springframework.dao.ConcurrencyFailureException;

/**
 * Basic implementation of {@link com.galvofen.wsf.modelstore.ModelAccess}.
 */
public class SimpleModelAccessImpl
	implements ModelAccessInternal, DocumentAccess, SubsystemBuilderAware {
    /**
     * When true, strategyForChanges bypasses the configured strategy for trusted submitters and
     * uses the no-op strategy instead.
     */
    private static final boolean TREAT_AS_ANONYMOUS_WHEN_POSSIBLE = true;
    
    private static final boolean ALWAYS_REGISTER_IN_VERSION_INFO = false;

    /**
     * A no-op strategy. Do nothing.
     */
    private static final ApplyChangesStrategy NOOP_STRATEGY =
        new NullApplyChangesStrategy();
    
    /**
     * The epoch (time 0), given as the creation date to subjects that isReadOnly reports as
     * read-only and that have no stored date.
     */
    private static final Date EARLIEST_DATE = new Date(0);

    /** Delegate that understands ontology-related functions. */
    private final OwlAwareDelegate _owlAware = new OwlAwareDelegate();

    /** Our live logger. */
    final Log logger = ModelStoreGlobalization.getLog(getClass());

    /**
     * Shared source for the localized messages used in debug logs, error logs and exceptions.
     */
    private static final Translations TLNS =
        ModelStoreGlobalization.getTranslations();

    /**
     * Never null, because both the constructor and setApplyChangesStrategy substitute the no-op
     * strategy for a missing one.
     */
    private ApplyChangesStrategy _applyChangesStrategy;

    /**
     * Starting with the no-op strategy lets the change methods run even if no strategy is ever
     * injected.
     */
    public SimpleModelAccessImpl() {
        _applyChangesStrategy = NOOP_STRATEGY;
    }

    /**
     * Set up this object. Must be called before use.
     */
    public void initialize() {
        // The delegate starts first, so the strategy's installIfNeeded receives an accessor whose
        // store and metadata are already set up.
        _owlAware.initialize();

        // if the strategy is already installed, this will have no effect.
        _applyChangesStrategy.installIfNeeded(this);
    }

    public void close() {
        // Only the delegate holds resources, so closing it is all this method does.
        _owlAware.close();
    }

    public void setSubsystemBuilder(final SubsystemBuilder builder) {
        _owlAware.setSubsystemBuilder(builder);
    }

    /**
     * Always returns false.
     */
    public boolean isReadOnly(final URI subjectUri) {
        // Because this returns false, the date fallbacks in getCreatedDateForSubject and
        // getModifiedDateForSubject never apply in this class, and a missing date is returned as
        // null.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.galvofen.wsf.modelstore.ModelAccess#namedQuery(java.lang.String)
     */
    public final ModelQuery namedQuery(final String queryName) {
        // The delegate also serves as the metadata registry lookup, which the query uses to
        // resolve the named query.
        return new ModelQueryImpl(getMetadataRegistryLookup(), queryName);
    }

    /*
     * (non-Javadoc)
     * @see com.galvofen.wsf.modelstore.ModelAccess
     * #explicitQuery(java.lang.String, java.lang.String)
     */
    public final ModelQuery explicitQuery(final String description,
                                             final String rdqlQuery)
        throws SecurityException {
        return new ModelQueryImpl(getMetadataRegistryLookup(), description, rdqlQuery);
    }

    /*
     * (non-Javadoc)
     * @see com.galvofen.wsf.modelstore.DocumentAccess#find(java.lang.Class[],
     * com.galvofen.wsf.modelstore.query.FilteredQuery)
     */
    public final List find(Class[] types, final FilteredQuery query) {
        // can't do too much with the query here, but get it to a better
        // state than what we're handed:
        final ModelQuery preprocessed = query.getPreprocessedQuery();
        // The Class[] overload requires exactly one type, and the filter's postprocess step then
        // trims or reshapes the raw matches.
        final List results = find(types, preprocessed);
        return query.postprocess(results);
    }

    /*
     * (non-Javadoc)
     * @see com.galvofen.wsf.modelstore.DocumentAccess#find(java.lang.Class[],
     * com.galvofen.framework.model.ModelQuery)
     */
    public final List find(Class[] types, final ModelQuery query) {
        // Only a single result column is supported. For example, {CUri.class} goes on to the typed
        // find, while a null array, an empty array or two or more types throw a localized
        // IllegalArgumentException.
        if (types != null && types.length == 1) {
            return find(types[0], query);
        }
        else {
            String msg = TLNS.getMLMessage("modelstore.impl.support-for-single-result-column").toString();
            throw new IllegalArgumentException(msg);
        }
    }

    public ModelQueryResult findAll(final ModelQuery query) {
        logPreQueryProcessing(query);

        // Unlike find, this returns raw triples with no conversion to typed objects.
        final SubsetSpecification spec = query.toSubsetSpecification();
        final TripleResultSet tripleResults = _owlAware.findAll(spec);
        logPostQueryProcessing(tripleResults.size(), query);

        // ModelQueryResult requires asThing(), but it can't be
        // implemented here.
        return new ModelQueryResult(tripleResults) {
            // The anonymous result supports triple-level access only, and asThing always throws,
            // so callers that need typed objects should use find.
            public Object asThing(int columnIndex, Class type) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Converts the query to a subset specification and asks the delegate for instances of
     * elementType, logging before and after.
     */
    public <T> List<? extends T> find(Class<T> elementType, final ModelQuery query) {
    	logPreQueryProcessing(query);
    	
        final SubsetSpecification spec = query.toSubsetSpecification();
        final List<? extends T> result = findInCatalog(elementType, query.getName(), spec);
        
        // The logged count is the size of the typed list that was returned.
        logPostQueryProcessing(result.size(), query);
        return result;
    }

    /**
     * Logs the query name and description under the running-query message key.
     */
    private void logPreQueryProcessing(final ModelQuery query) {
    	final String queryName = query.getName();
        final MLMessage mlMsg =
            TLNS.getMLMessage("modelstore.impl.running-query");
        mlMsg.addArgument(queryName);
        mlMsg.addArgument(query.getDescription());
        logger.debug(mlMsg);
    }

    /**
     * Logs the result count, description and version, in that argument order, under the
     * results-for-version key.
     */
    private void logPostQueryProcessing(int resultSize, ModelQuery query) {
        final MLMessage mlMsg =
            TLNS.getMLMessage("modelstore.impl.query-results-for-version");
        mlMsg.addArgument(resultSize);
        mlMsg.addArgument(query.getDescription());
        mlMsg.addArgument(query.getVersion());
        logger.debug(mlMsg);
    }

    /**
     * Works in two steps: find(CUri.class, query) resolves the matching subjects, then only the
     * requested predicates are loaded for them at the query's version.
     */
    public Map<CUri,Map<CUri,Set<Object>>> findProperties(final ModelQuery query,
            final Set<CUri> predicates) {
        Map<CUri,Map<CUri,Set<Object>>> results;
        final long version = query.getVersion();
        String queryName = query.getName();
        final MLMessage preMsg =
            TLNS.getMLMessage("modelstore.impl.running-query");
        preMsg.addArgument(queryName);
        preMsg.addArgument(query.getDescription());
        logger.debug(preMsg);
        // Subjects come from the typed find, which logs the query again, so this method produces
        // two running-query messages.
        final List<? extends CUri> subjects = find(CUri.class, query);
        results = _owlAware.loadProperties(version, subjects, predicates);
        final MLMessage postMsg =
            TLNS.getMLMessage("modelstore.impl.query-results-for-version");
        // This counts subject entries in the returned map, not property values.
        postMsg.addArgument(results.size());
        postMsg.addArgument(query.getDescription());
        postMsg.addArgument(version);
        logger.debug(postMsg);
        return results;
    }

    public MultiValueMap<URI, Object> getAllProperties(
	    final long version, final URI subject)
	    throws IllegalArgumentException {
	// The version goes to the delegate unchanged, with no -1 resolution here.
	return lookupPropertiesInCatalog(version, subject);
    }

    public Map<CUri, Set<TypedLexicalValue>> loadRawProperties(long version, CUri id) {
        return _owlAware.loadRawProperties(version, id);
    }

    /**
     * Package-private so that collaborators can share the delegate's metadata lookup.
     */
    MetadataRegistryLookup getMetadataRegistryLookup() {
        return _owlAware;
    }


    /**
     * Look up a list of strongly typed instances of objects.
     *
     * @param iface Type of the instances to return.
     * @param queryName Name of the query.
     * @param spec A description of the subset to query on.
     * @return list of matching instances.
     */
    <T> List<? extends T> findInCatalog(final Class<T> iface, final String queryName, final SubsetSpecification spec) {
        // The delegate both runs the subset query and converts the matches to instances of iface.
        return _owlAware.find(iface, queryName, spec);
    }

    /**
     * Looks up all properties for a subject at the current version.
     *
     * @param subject URI of the subject to retrieve.
     * @return the properties of the specified subject.
     */
    MultiValueMap<URI, Object> lookupPropertiesInCatalog(final URI subject) {
	// Passes -1 as the version, and the delegate decides what -1 means.
	return _owlAware.getAllProperties(-1, subject);
    }
    
    /**
     * Looks up all properties for a subject at a fixed version.
     *
     * @param version Version of the subject to retrieve.
     * @param subject URI of the subject to retrieve.
     * @return the properties of the specified subject.
     */
    MultiValueMap<URI, Object> lookupPropertiesInCatalog(final long version, final URI subject) {
	return _owlAware.getAllProperties(version, subject);
    }

	public ModelAccess asModelAccess()
	{
		return this;
	}

	public InstanceAccess createSession(long version,
	                                    SessionMode mode,
	                                    InterfaceFamily ifaceFamily)
	{
		// Resolving -1 here hands the session a fixed version number. For example, if the store is
		// at 42, the session is built for 42 even if later commits advance the store.
		long concreteVersion = -1 == version ? getCurrentVersion() : version;
		return InstanceAccessBuilder.build(this, mode, ifaceFamily, concreteVersion);
	}

	public long getCurrentVersion()
	{
		return getTripleStore().getCurrentVersion();
	}

	public boolean isNamespaceEmpty(long version, URI namespaceUri)
	{
    	String namespace = namespaceUri.toString();
    	// The namespace counts as empty only when the store reports zero statements for it at the
    	// given version.
    	Long count = getTripleStore().countStatementsForNamespace(version, namespace);
    	return 0 == count;
	}

	public boolean hasSchema(String namespace)
	{
		// A null or empty namespace can never match, so the method returns false without reading
		// the store.
		if (null == namespace || 0 == namespace.length())
		{
			return false;
		}
		// Scans the version-info records returned for the range 0 to -1 and stops at the first one
		// whose schema namespace equals the argument.
		List<? extends VersionInfo> versionInfos = _owlAware.getTripleStore().getVersionInfo(0L, -1L, true);
		for (VersionInfo versionInfo : versionInfos)
		{
			if (namespace.equals(versionInfo.getSchemaNamespace()))
			{
				return true;
			}
		}
		return false;
	}

	public ModelContent downloadAll()
	{
		// The current version is read once here and downloaded as a whole.
		return _owlAware.downloadAll(getTripleStore().getCurrentVersion());
	}

	public ModelContent downloadNamespace(long version, String namespace)
	{
		return _owlAware.downloadNamespace(version, namespace);
	}

	public void rescueContents(File outdir)
	{
		// Capturing the version once means every namespace is rescued from the same snapshot, even
		// if commits happen while the loop runs.
		long version = getTripleStore().getCurrentVersion();
		for (String namespace : _owlAware.listAllNamespaces())
		{
			(new RescueNamespaceCmd(_owlAware, version, namespace, outdir)).execute();
		}
	}

	public long replaceSchema(ModelContent content)
	{
		// Differs from replaceNamespace(ModelContent) only in the false flag passed to the
		// delegate.
		return _owlAware.replaceNamespace(content, false);
	}

	public long replaceNamespace(ModelContent content)
	{
		return _owlAware.replaceNamespace(content, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public long replaceNamespace(ModelContent content, TripleChanges changes)
	{
		// Same as the one-argument replaceNamespace, but also hands the caller's TripleChanges to
		// the delegate.
		return _owlAware.replaceNamespace(content, true, changes);
	}


	public Date getCreatedDateForSubject(long version, URI subjectUri) {
	    // concreteVersion turns -1 into the current version. The subject is converted to a CUri
	    // here, whereas the modified-date lookup passes the raw URI.
	    Date created= _owlAware.getCreatedDateForSubject(concreteVersion(version), CUri.create(subjectUri));
	    if (null == created) {
	        // if this looks like a type or other predefined thing, then use
	        // the earliest date.
            if (isReadOnly(subjectUri)){
                created = EARLIEST_DATE;
            }
        }
	    return created;
	}

    public Date getModifiedDateForSubject(long version, URI subjectUri) {
        Date modified = _owlAware.getModifiedDateForSubject(concreteVersion(version), subjectUri);
        if (null == modified){
            // if this looks like a type or other predefined thing, then use
            // NOW as the date.
            if (isReadOnly(subjectUri)) {
                // A new Date is created on each call, so repeated calls for a read-only subject
                // give different times.
                modified = new Date();
            }
        }
        return modified;
    }

	public List getVersionInfo(long fromVersion, long toVersion)
	{
		return _owlAware.getVersionInfo(fromVersion, toVersion);
	}

	public Date getCommitTime(long version) {
		List infos = getVersionInfo(version, version);
		// Asks for the range from version to version and uses the first entry. An empty list would
		// make get(0) throw IndexOutOfBoundsException.
		return ((VersionInfo) infos.get(0)).getCommitTime();
	}

	public VersionInfo findVersionForSubmission(String submissionId)
	    throws IllegalArgumentException {
		return _owlAware.findVersionForSubmission(submissionId);
	}

	public VersionInfo findVersionForChangeList(String changeListId)
	    throws IllegalArgumentException {
		return _owlAware.findVersionForChangeList(changeListId);
	}

    public void revertToVersion(long version)
    {
        _owlAware.revertToVersion(version);
    }

    long applyChangeScript(final ObjectChangeScript script)
	{
		// The script is wrapped as ObjectChanges and applied with -1 as the target version, which
		// the delegate interprets.
		return applyObjectChanges(ObjectChanges.forScript(script), -1);
	}

	public long applyObjectChanges(final ObjectChanges changes, final long atVersion)
	    throws ApplyModelChangesFailure {
		return _owlAware.applyObjectChanges(changes, atVersion);
	}

	public long applyChanges(final ModelChanges changes)
	    throws ApplyModelChangesFailure, IllegalArgumentException {
        // A governed store must go through the journal and the event path, so this calls
        // governedApplyChanges with no commit info and returns only the new version.
        if (isGoverned())
        {
            final GovernedCommitInfo info = governedApplyChanges(changes, null);
            return info.getVersion();
        }
        else
        {
            return applyChangesInternal(changes);
        }
	}

    public GovernedCommitInfo governedApplyChanges(final ModelChanges changes,
            final GovernedCommitInfo info) throws ApplyModelChangesFailure,
            IllegalArgumentException {
        ModelChanges mChanges = changes;
        
        // Calling this on an ungoverned store is a caller error and fails at once.
        if (!isGoverned())
            throw new RuntimeException("The repository is ungoverned.");
        
        // Allows up to 50 attempts. A deadlock or a version mismatch uses one attempt, and after
        // 50 failures an Error is thrown instead of a checked failure.
        int maxRetry = 50;
        int retryCount = 0;
        while (retryCount < maxRetry) {
            // Each attempt first copies the changes, because journal augmentation and the strategy
            // may modify them, and a failed attempt must restart from an unmodified set.
            ModelChanges backup = new ModelChanges(mChanges);
            try {
                // A commit by another thread after this point shows up as a
                // version mismatch when the changes are applied.
                final long startVersion = getCurrentVersion();

                // Augment the changes through the journal
                final ChangeSet changeSet = augmentChanges(mChanges, info);

                // Applies the changes on the condition that the store is still at startVersion, so
                // a commit by another thread raises VersionMismatchException and the loop tries
                // again.
                final long version = applyChangesInternal(mChanges, startVersion);

                // Notify listeners of the governed commit
                fireCommitEvent(info, changeSet);
                
                // The commit event fires only after a successful apply, and the returned info
                // combines the journal's change set with the new version.
                return GovernedCommitInfo.fromChangeSet(changeSet, version);
            } catch (final ConcurrencyFailureException e) { // Deadlock
                ++retryCount;
                // Reverts to the copy taken before this attempt, which drops anything augmentation
                // or the strategy added to the changes.
                mChanges = backup;  // Restore the unmodified changes.
                
                backup = new ModelChanges(mChanges);
                logger.debug("Retry commit due to deadlock, attempt " + retryCount);
            } catch (final VersionMismatchException e) {
                ++retryCount;
                mChanges = backup;  // Restore the unmodified changes.
                
                backup = new ModelChanges(mChanges);
                logger.debug("Attempt  " + retryCount + ", got version "
                    + "mismatch " + e.toString());
            }
        }
        // This is not supposed to happen.
        throw new Error("Failed to complete governed apply changes after "
            + maxRetry + " attempts.");
    }

    public boolean isGoverned()
    {
    	final TripleStore tripleStore = getTripleStore(); 
    	// Assumes the injected store is a TripleStoreInternal, and the cast throws
    	// ClassCastException for any other implementation.
    	return ( (TripleStoreInternal) tripleStore ).isGoverned();
    }
    
    private ChangeSet augmentChanges(final ModelChanges changes,
            final GovernedCommitInfo info)
    {
        // Resolved through getFeature, which returns this object if it implements the type and
        // otherwise asks the triple store.
        final JournalAccess journalAccess = getFeature(JournalAccess.class);
        return journalAccess.augment(changes, info);
    }

    private void fireCommitEvent(final GovernedCommitInfo info,
            final ChangeSet changeSet)
    {
        final GovernedAccess governedAccess = getFeature(GovernedAccess.class);
        // The emitter is a feature of the governed-access object, not of this class or the store
        // directly.
        final GovernanceEventEmitter emitter =
            governedAccess.getFeature(GovernanceEventEmitter.class);
        emitter.sendGovernedCommitEvent(new GovernanceEvent(governedAccess,
            changeSet, info));
    }
    
    public long applyChangesInternal(final ModelChanges changes)
        throws ApplyModelChangesFailure, IllegalArgumentException
    {
        // Chooses the strategy for each change set, since the choice depends on who submitted it.
        final ApplyChangesStrategy strategy = strategyForChanges(changes);
        final ModelChanges changesPerStrategy =
            strategy.transmutateChanges(changes, this);

        // The debug text is built only when debug logging is on, which avoids converting large
        // change sets to strings.
        if (logger.isDebugEnabled()) {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("Applying changes ").append(changes);
            buffer.append(" with transmutated preconditions ");
            buffer.append(changesPerStrategy.getPreConditions());
            buffer.append(" via strategy ").append(strategy);
            logger.debug(buffer);
        }

        // Applies the changes with no expected-version check, unlike the overload that takes
        // atVersion.
        return _owlAware.applyChanges(changesPerStrategy);
    }

    public long applyChangesInternal(final ModelChanges changes, final long atVersion)
        throws ApplyModelChangesFailure, IllegalArgumentException, VersionMismatchException {
        final ApplyChangesStrategy strategy = strategyForChanges(changes);
        final ModelChanges changesPerStrategy =
            strategy.transmutateChanges(changes, this);

        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Applying changes ").append(changes);
            buffer.append(" with transmutated preconditions ");
            buffer.append(changesPerStrategy.getPreConditions());
            buffer.append(" via strategy ").append(strategy);
            logger.debug(buffer);
        }

        // Passing atVersion lets the delegate reject the apply with VersionMismatchException if
        // the store has moved on, which the governed retry loop relies on.
        return _owlAware.applyChanges(changesPerStrategy, atVersion);
    }

    public ApplyChangesReport testChanges(final ModelChanges changes) {
        final ApplyChangesStrategy strategy = strategyForChanges(changes);
        final ModelChanges changesPerStrategy =
            strategy.transmutateChanges(changes, this);

        if (logger.isDebugEnabled()) {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("Testing changes ").append(changes);
            buffer.append(" with transmutated preconditions ");
            buffer.append(changesPerStrategy.getPreConditions());
            buffer.append(" via strategy ").append(strategy);
            logger.debug(buffer);
        }

        // Uses the same strategy transmutation as a real apply, then returns the delegate's test
        // report instead of a new version.
        return _owlAware.testChanges(changesPerStrategy);
    }

    private ApplyChangesStrategy strategyForChanges(final ModelChanges changes) {
        // A trusted submitter gets the no-op strategy, so its changes skip the configured
        // strategy's transmutation.
        return
            TREAT_AS_ANONYMOUS_WHEN_POSSIBLE &&
            TrustedSubmitter.isTrustedSubmitter(changes.getSubmitter()) ?
                NOOP_STRATEGY : _applyChangesStrategy;
    }

	public ModelChanges listChanges(long baseVersion, long targetVersion)
        throws IndexOutOfBoundsException
    {
		return _owlAware.listChanges(baseVersion, targetVersion);
	}

	public MetadataRegistry getMetadataRegistry(final long symbolicVersion) {
        try {
            // A failure is logged with the requested version and then rethrown unchanged, so
            // callers still see the original exception.
            return _owlAware.getMetadataRegistry(symbolicVersion);
        } catch (RuntimeException e) {
            final MLMessage mlMsg =
                TLNS.getMLMessage("modelstore.impl.metadata-registry-fetch-error");
            mlMsg.addArgument(symbolicVersion);
            logger.error(mlMsg, e);
            throw e;
        }
    }

	public <T> T getFeature(Class<T> featureType) throws FeatureUnsupportedException
    {
        // Features this object implements are served by this object, and all other features come
        // from the triple store, which may throw FeatureUnsupportedException.
        if (featureType.isInstance(this))
            return featureType.cast(this);
        else
            return getTripleStore().getFeature(featureType);
    }

    private long concreteVersion(long version) {
        // -1 is the sentinel for the current version. For example, with the store at 42,
        // concreteVersion(-1) gives 42 and concreteVersion(7) gives 7.
        return -1 == version ? getTripleStore().getCurrentVersion() : version;
    }

    public void setTripleStore(final TripleStore store) {
        // The store is held only by the delegate, so getTripleStore reads it back from there.
        _owlAware.setTripleStore(store);
    }

    public TripleStore getTripleStore() {
        return _owlAware.getTripleStore();
    }

    public void setOntologyCleanser(final OntologyCleanser cleanser) {
        _owlAware.setOntologyCleanser(cleanser);
    }

    public void setOntologyResource(final String resourceName) {
        _owlAware.setOntologyResource(resourceName);
    }

    public void setModelConditions(final ModelConditionTransformSystem modelConditions) {
        _owlAware.setModelConditions(modelConditions);
    }

    public ApplyChangesStrategy getApplyStrategy() {
        return _applyChangesStrategy;
    }

    public void setApplyChangesStrategy(final ApplyChangesStrategy strategy) {
        // Passing null restores the no-op strategy, which keeps the field non-null.
        this._applyChangesStrategy = null == strategy
            ? NOOP_STRATEGY : strategy;
    }

    public void setPartition(CUri partition) {
        // The partition is forwarded to the delegate and is not stored in this class.
        _owlAware.setPartition(partition);
    }

}
