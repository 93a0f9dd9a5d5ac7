/*
 * Acts as a session over a model store. It loads instances by id into proxies, tracks their
 * persisted state, and turns pending edits into one change set committed against the version the
 * session last saw. Every load runs through loadInternal, which gets or creates a PersistedImpl in
 * _persisteds, marks it read-only when the store says so, and reuses or builds a proxy kept in
 * _proxies. A commit either applies changes directly or, in a governed store, lets the journal
 * augment them, commits at the starting version, fires a governance event and retries on
 * concurrency or version failures. If a commit lands exactly one version ahead, the session
 * rebaselines; otherwise it is invalidated.
 */
package com.ibm.ws.fabric.modelstore.session.impl;

import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.governance.events.GovernanceEvent;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.journal.ModelAccessInternal;
import com.ibm.tyto.ontology.binding.OntologyInterfaceBinding;
import com.ibm.tyto.query.result.ModelQueryResult;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;
import com.ibm.ws.fabric.modelstore.session.instances.SimplePersistenceHost;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;
import com.ibm.ws.fabric.modelstore.session.providers.RawObjectSource;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;
import com.ibm.ws.fabric.modelstore.session.proxy.ThingBuilder;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.i18n.Messages;
import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.NotFoundException;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.ClassInfo;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.model.metadata.PropertyInfo;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.AbstractInstanceAccess;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.LoadThingOperation;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.metadata.IMetadataView;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.springframework.dao.ConcurrencyFailureException;

/**
 * Implementation for {@link InstanceAccess}.
 */
public class InstanceAccessImpl extends AbstractInstanceAccess {
	/**
	 * Shared lookup for the localized messages used in the errors and warnings below.
	 */
	private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

	private final Log logger = ModelStoreGlobalization.getLog(getClass());

	private final InterfaceFamily _family;
	private final ThingBuilder _builder;
    /**
     * Holds the pending persisted state per id. It is not final because the governed retry loop
     * swaps in a copy taken before a failed attempt.
     */
    private PersistedImplAccess _persisteds;

    /**
     * Filled lazily from the store's features by getJournalAccess unless setJournalAccess supplied
     * it first.
     */
    private JournalAccess _journalAccess;

    /**
     * Keeps one proxy per id for this session. save and delete compare identity against this map
     * to reject objects that came from another session.
     */
    private final Map<CUri,IPersistedInternal> _proxies
	= new HashMap<CUri,IPersistedInternal>();

    /**
     * Stays null while the session is usable. Otherwise it holds the cause, a localized message or
     * the rollback text, which assertValidSession reports.
     */
    private Object _invalidated;
    /**
     * Holds the store version this session reads at. Queries, raw loads and dates use it, and only
     * a commit that yields exactly _version + 1 moves it forward.
     */
    private long _version;

	/**
	 * Caches isInstanceType answers per class, so the three isAssignableFrom checks run once for
	 * each class.
	 */
	private final Map<Class,Boolean> _assignableClassMap = new HashMap<Class,Boolean>();

	public static InstanceAccessImpl create(ModelAccess store, InterfaceFamily family, long version) {
		return new InstanceAccessImpl(store, family, version);
	}

	/**
	 * The metadata adapter is built first because the builder, the event listener and
	 * PersistedImplAccess all take it. The thing manager passed to the host calls back into load,
	 * so proxies resolve references through this same session.
	 */
	protected InstanceAccessImpl(ModelAccess store, InterfaceFamily family, long version) {
		super(store);
		_family = family;
		_version = version;

		final MetadataForInstanceAccess metadata = asScopedMetadata();
		_builder = ThingBuilder.create(metadata, family);
        final SimplePersistenceHost host
			= new SimplePersistenceHost(asThingManager(), TypesTransformImpl.getInstance(), DefaultInstanceEventListener.create(this, metadata));
        _persisteds = PersistedImplAccess.create(host, asRawObjectSource(), metadata, asCreatedAndModifiedLoader());
    }

    /**
     * Both dates are read at the session version, so they match the state this session last loaded
     * or committed rather than the store's latest.
     */
    private CreatedAndModifiedLoader asCreatedAndModifiedLoader() {
        return new CreatedAndModifiedLoader() {
            public Date getCreatedDate(CUri id) {
                return modelAccess()
						.getCreatedDateForSubject(
								InstanceAccessImpl.this.getSessionVersion(), id
										.asUri());
            }

            public Date getModifiedDate(CUri id) {
                return modelAccess()
						.getModifiedDateForSubject(
								InstanceAccessImpl.this.getSessionVersion(), id
										.asUri());
            }
        };
    }

	/**
	 * Translates CUri arguments to URIs against the store's metadata registry. getRange returns
	 * null when the range info yields no single type.
	 */
	private MetadataForInstanceAccess asScopedMetadata() {
        return new MetadataForInstanceAccess() {
            public CUri getRange(CUri propertyUri) {
				URI type = metadata().getPropertyInfo(propertyUri.asUri())
						.getRangeInfo().getOneType();
				return null == type ? null : CUri.create(type.toString());
            }

            public boolean isObjectProperty(CUri propertyUri) {
				return metadata().getPropertyInfo(propertyUri.asUri())
						.isObjectProperty();
            }

            public boolean isFunctional(CUri propertyUri) {
				return metadata().getPropertyInfo(propertyUri.asUri())
						.isFunctional();
            }

            public ClassInfo getClassInfo(CUri typeUri) {
                return metadata().getClassInfo(typeUri.asUri());
            }

			public PropertyInfo getPropertyInfo(CUri propertyName) {
				return metadata().getPropertyInfo(propertyName.asUri());
			}
        };
    }

    /**
     * Raw properties are read at the session version. After a successful commit, refreshToModified
     * receives a fresh one of these to reload at the new version.
     */
    private RawObjectSource asRawObjectSource() {
        return new RawObjectSource() {
            public RawObject loadById(CUri id) {
				return RawObject
						.create(
								id,
								modelAccess()
										.loadRawProperties(
												InstanceAccessImpl.this
														.getSessionVersion(),
												id));
            }
        };
    }

	public Iterable<IPersistedInternal> getContainedObjects(
			IPersistedObject o) {
		return getContainedObjects(o.getObjectId());
	}

	/**
	 * A special HashSet implementation that doesn't allow nulls to be added
	 */
	private class NoNullsHashSet<T> extends HashSet<T> {
		/**
		 * Silently drops null and returns false. Callers can therefore add possibly-null children
		 * without checking first.
		 */
		@Override
		public boolean add(T t) {
			if (t != null) {
				return super.add(t);
			}
			return false;
		}
	}

	/**
	 * Gathers the proxies reachable from the container through every URI that getAllSubProperties
	 * reports for the base contains property. Children that are being deleted drop out because
	 * getChildFromProxy returns null and NoNullsHashSet discards nulls.
	 */
	public Iterable<IPersistedInternal> getContainedObjects(CUri containerId) {
		Set<IPersistedInternal> out = new NoNullsHashSet<IPersistedInternal>();
		IPersistedInternal container = (IPersistedInternal)load(containerId);

		PropertyInfo base = getMetadataRegistry().getPropertyInfo(BaseOntology.Properties.CONTAINS_URI);

		// If the contains property is not an object property, the base ontology counts as not
		// loaded, and an empty set comes back instead of walking anything.
		if (!base.isObjectProperty()) {
			logger.debug("Base Ontology not loaded, cascade skipped.");
			return out;
		}

		for (URI uri : base.getAllSubProperties()) {
			out.addAll(getForSub(container, uri));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private Set<IPersistedInternal> getForSub(IPersistedInternal container, URI subprop) {
		Set<IPersistedInternal> out = new NoNullsHashSet<IPersistedInternal>();
		Object value = container.getProperty(subprop);
		// nothing contained to add
		if (value == null) {
			return out;
		}
		if (!Collection.class.isAssignableFrom(value.getClass())) {
			out.add(getChildFromProxy((IThing)value));
			return out;
		}
		Collection propValues
			= (Collection)container.getProperty(subprop);
		for(Object o: propValues) {
			out.add(getChildFromProxy((IThing)o));
		}

		return out;
	}

    /**
     * A contained child must already have a proxy in this session, or a RuntimeException is
     * thrown. A child that reports isDeleting yields null so callers skip it.
     */
    private IPersistedInternal getChildFromProxy(IThing t) {
		CUri uri = CUri.create(t.getURI());
		if (_proxies.containsKey(uri)) {
			IPersistedInternal child = _proxies.get(uri);
			if (child.isDeleting()) return null;
			return child;
		} else {
			throw new RuntimeException("Developer error: container links to unknown contained " + uri);
		}
	}

    /**
     * forId loads with a null type, which loadInternal widens to OWL Thing, and it never requires
     * the instance to exist.
     */
    private ThingManager asThingManager() {
        return new ThingManager() {
            public IThing forId(CUri id) {
				// TODO: Optimize this call
                return load(id, (CUri)null);
            }

            public InterfaceFamily getInterfaceFamily() {
                return InstanceAccessImpl.this.family();
            }
        };
    }

    /**
     * Reports changes whenever PersistedImplAccess is not empty by its own isEmpty test.
     */
    public boolean hasChanges() {
        return !_persisteds.isEmpty();
    }

	public boolean isNamespaceEmpty(URI namespace) {
		return modelAccess().isNamespaceEmpty(getSessionVersion(), namespace);
	}

	/**
	 * Plain commit uses the same path as governedCommit but drops the returned info.
	 */
	public synchronized void commit() {
		governedCommitInternal(null);
	}

	public synchronized GovernedCommitInfo governedCommit() {
		return governedCommitInternal(null);
	}

	public synchronized GovernedCommitInfo governedCommit(
			GovernedCommitInfo governedCommitInfo) {
		return governedCommitInternal(governedCommitInfo);
	}

	private ModelAccessInternal maInternal() {
		return modelAccess().getFeature(ModelAccessInternal.class);
	}

	/**
	 * With no operations, the session state is left untouched and the store's current version is
	 * returned. Otherwise the changes are applied and the session is rebaselined or invalidated.
	 */
	private long ungovernedCommit() {
		final ModelChanges asChanges = asModelChanges();
		if (asChanges.isEmpty()) {
			debugLogNoChangesInSession();
			return maInternal().getCurrentVersion();
		}

		final long newVersion = maInternal().applyChangesInternal(asChanges);
		refreshOrInvalidate(newVersion);
		return newVersion;
	}

	/**
	 * Same as above, but the store applies the changes only at atVersion. A
	 * VersionMismatchException passes up to the governed retry loop.
	 */
	private long ungovernedCommit(long atVersion)
			throws VersionMismatchException {
		final ModelChanges asChanges = asModelChanges();
		if (asChanges.isEmpty()) {
			debugLogNoChangesInSession();
			return maInternal().getCurrentVersion();
		}

		final long newVersion = maInternal().applyChangesInternal(asChanges,
				atVersion);
		refreshOrInvalidate(newVersion);
		return newVersion;
	}

    /**
     * An ungoverned store commits once and returns null. A governed store gets up to 50 attempts.
     * After each ConcurrencyFailureException or VersionMismatchException, _persisteds is restored
     * to the copy taken before the attempts, and a new copy is taken so that copy stays unused for
     * the next restore. For example, two failures followed by a success return the third attempt's
     * info.
     */
    private synchronized GovernedCommitInfo governedCommitInternal(
			final GovernedCommitInfo info) {
		debugLogCommitStart();
		assertValidSession();

		if (!this.isGoverned()) {
			this.ungovernedCommit();
			return null;
		}

		int maxRetry = 50;
		int retryCount = 0;
		PersistedImplAccess original = PersistedImplAccess.copy(this._persisteds);
		while (retryCount < maxRetry) {
		    try {
		        return this.governedCommitAttempt(info);
		    } catch (ConcurrencyFailureException cfe) {
		        retryCount++;
		        logger.debug("Retry commit due to deadlock, attempt " + retryCount);
		        this._persisteds = original;
		        original = PersistedImplAccess.copy(this._persisteds);
		    } catch (VersionMismatchException vme) {
		        retryCount++;
		        logger.debug("Attempt  " + retryCount + ", got version " + "mismatch " + vme.toString());
		        this._persisteds = original;
		        original = PersistedImplAccess.copy(this._persisteds);
		    }
		}
		// An Error, not an exception, ends the loop after the fiftieth failed attempt.
		throw new Error("Failed to complete governed commit after " + maxRetry + " attempts.");
	}

	/**
	 * The start version is read before the journal augments the session, and the commit is applied
	 * at that version. A commit by someone else in between therefore raises
	 * VersionMismatchException and triggers a retry. A null change set means nothing to commit,
	 * and null is returned.
	 */
	protected synchronized GovernedCommitInfo governedCommitAttempt(
			final GovernedCommitInfo info) throws VersionMismatchException {
		long startVersion = modelAccess().getCurrentVersion();
		JournalAccess journal = getJournalAccess();
		ChangeSet changeSet = journal.augment(this, info);
		if (null == changeSet) {
			debugLogNoChangesInSession();
			return null;
		}
		long newVersion = ungovernedCommit(startVersion);

		fireCommitEvent(info, changeSet);
		return GovernedCommitInfo.fromChangeSet(changeSet, newVersion);
	}

	/** @return true when commits go through the journal of a governed store */
	protected boolean isGoverned() {
		return maInternal().isGoverned();
	}

	/**
	 * The emitter comes from the GovernedAccess feature, and the event carries the change set and
	 * the caller's info, which may be null.
	 */
	private void fireCommitEvent(final GovernedCommitInfo info,
			final ChangeSet changeSet) {
		GovernedAccess governedAccess = getFeature(GovernedAccess.class);
		GovernanceEventEmitter eventEmitter = governedAccess
				.getFeature(GovernanceEventEmitter.class);
		eventEmitter.sendGovernedCommitEvent(new GovernanceEvent(
				governedAccess, changeSet, info));
	}

    /**
     * Example: with _version 7, a commit returning 8 rebaselines the session to 8 and reloads
     * modified objects. A commit returning 10, because other commits intervened, invalidates the
     * session, so later commits and asModelChanges throw.
     */
    private synchronized void refreshOrInvalidate(long newVersion) {
		if (newVersion == _version + 1) {
			debugLogRebaselineAfterCommit(newVersion);
            _version = newVersion;
            _persisteds.refreshToModified(asRawObjectSource());
		} else {
			warnLogSessionInvalidatedAfterCommit(newVersion);
			debugLogSessionInvalidatedAfterCommit();
        }
    }

	/**
	 * Each debug helper below builds its message only when debug logging is on.
	 */
	private void debugLogCommitStart() {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append(this).append("::commit() ");
			buf.append(" : Committing at version ").append(getSessionVersion());
			logger.debug(buf);
		}
	}

	private void debugLogNoChangesInSession() {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append(this).append("::commit() ");
			buf.append(" : Changes are empty, version remains at ").append(
					getSessionVersion());
			logger.debug(buf);
		}
	}

	private void debugLogRebaselineAfterCommit(long newVersion) {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append(this).append("::commit() ");
			buf.append(" : Rebaselining from ").append(getSessionVersion());
			buf.append(" to ").append(newVersion);
			logger.debug(buf);
		}
	}

	/**
	 * Sets _invalidated directly, overwriting any earlier cause, so the out-of-sync message
	 * becomes what assertValidSession reports.
	 */
	private void warnLogSessionInvalidatedAfterCommit(long newVersion) {
		MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.out-of-sync-while-commit");
		mlMsg.addArgument(getSessionVersion());
		mlMsg.addArgument(newVersion);
		_invalidated = mlMsg.toString();
		logger.warn(_invalidated);
	}

	private void debugLogSessionInvalidatedAfterCommit() {
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append(this).append("::commit() ");
			buf.append(" : Invalidated session with ").append(_invalidated);
			logger.debug(buf);
		}
    }
    
    /**
     * Collects the legacy operations of every tracked PersistedImpl into one ModelChanges. It
     * throws if the session has been invalidated.
     */
    public synchronized ModelChanges asModelChanges() {
        assertValidSession();

		final ModelChanges toModelChanges = new ModelChanges();
        // The changes are stated against the version this session last read or committed. Applied
        // without a version of their own, they are refused unless the store is still at it.
        toModelChanges.setBasisVersion(_version);

		final Set all = _persisteds.getAll();
        final Iterator i = all.iterator();
        while (i.hasNext()) {
        	final PersistedImpl persisted = (PersistedImpl)i.next();
            toModelChanges.addAllOperations(persisted.toLegacyOperations());
        }

        if (logger.isDebugEnabled()) {
        	logger.debug(this + "::asModelChanges() : Yields " + toModelChanges);
        	logger.debug(this + "::asModelChanges() : Operations = " + toModelChanges.getOperations());
        }
        return toModelChanges;
    }

    /**
     * Only marks the session invalid, so any later commit throws. Nothing is sent to the store.
     */
    public void rollback() {
        invalidateWithCause("rollback() issued");
    }

    /**
     * Creation is refused when the id was already loaded and still exists, or when it was not
     * loaded before and the load did not come back in a creating state, meaning the store already
     * has it. An id loaded and then deleted in this session can be created again. Read-only
     * instances are refused as well.
     */
    IThing create(CUri id, CUri targetType) {
        if (null == id) {
            throw new IllegalArgumentException("Must provide an ID during create(id, type)");
        }

        PersistedImpl previouslyLoaded = _persisteds.get(id);
        if (null != previouslyLoaded && previouslyLoaded.isExists()) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.existing-instance-creation-error");
        	mlMsg.addArgument(id);
            throw new UnsupportedOperationException(mlMsg.toString());
        }

        final IThing loaded = load(id, targetType);
        
        final IPersistedObject asPersisted = (IPersistedObject)loaded;
        if (null == previouslyLoaded && !asPersisted.isCreating()) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.existing-instance-creation-error");
        	mlMsg.addArgument(id);
            throw new UnsupportedOperationException(mlMsg.toString());
        }

        final IMetadataView asMetadataView = (IMetadataView)loaded;
        if (asMetadataView.isReadOnly()) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.read-only-instance-creation-error");
        	mlMsg.addArgument(id);
            throw new IllegalStateException(mlMsg.toString());
        }

        return loaded;
    }

    /**
     * Resolves the interface to its ontology type through the metadata registry and loads with
     * that type.
     */
    IThing load(CUri id, Class iface) {
        ClassInfo typeInfo = getMetadataRegistry()
				.getInterfaceInfo(iface).getTypeInfo();
        return load(id, typeInfo.getTypeCUri());
    }

    /**
     * Loads or creates. Because mustExist is false, an unknown id yields a new instance in a
     * creating state.
     */
    IThing load(CUri id, CUri targetType) throws NotFoundException {
        if (null == id) {
            throw new IllegalArgumentException("Must provide an ID during load(id, type)");
        }
        return loadInternal(id, targetType, false);
    }

    IThing load(CUri id, CUri targetType, boolean mustExist) {
        return loadInternal(id, targetType, mustExist);
    }

	// TODO: Consider optimizing this further for multiple loads
	synchronized IThing loadInternal(CUri id, CUri targetType,
			boolean mustExist) {
		// A null target type widens to OWL Thing, so later retyping can only narrow it.
		final CUri nonNullTargetType = null != targetType ? targetType
				: OwlTypeUris.OWL_THING_CURI;
		PersistedImpl previouslyLoaded = _persisteds.get(id);
		// With mustExist set, an instance this session already knows as not existing is deleted
		// and reported as not found.
		if (mustExist && null != previouslyLoaded
				&& !previouslyLoaded.isExists()) {
			previouslyLoaded.delete();
			MLMessage mlMsg = TLNS
					.getMLMessage("modelstore.session.instance-not-found-error");
			mlMsg.addArgument(id);
			throw new NotFoundException(mlMsg.toString());
		}
		PersistedImpl persisted = _persisteds.load(id, nonNullTargetType);
		// A first load that comes back creating means the store has no such instance. The record
		// just made is deleted so no pending create is left, and then NotFoundException is thrown.
		if (mustExist && null == previouslyLoaded && persisted.isCreating()) {
			persisted.delete();
			MLMessage mlMsg = TLNS
					.getMLMessage("modelstore.session.instance-not-found-error");
			mlMsg.addArgument(id);
			throw new NotFoundException(mlMsg.toString());
		}
		if (modelAccess().isReadOnly(id.asUri())) {
			persisted.markReadOnly();
		}

		// Passing the existing proxy to the builder lets repeated loads of one id keep a single
		// proxy, which the identity checks in save and delete rely on.
		IPersistedInternal existing = _proxies.get(id);
		IPersistedInternal proxy = _builder.build(existing, persisted,
				nonNullTargetType);
		// TODO: We should just treat all old-style create operations as 'load
		// or create'
		// TODO: Do we care about the existing type?
		final CUri existingType = persisted.asPersistedObjectImpl().getType();
		// The persisted object is retyped to the more specific of its current type and the
		// requested one, as chosen by the builder.
		final CUri newType = _builder.pickMoreSpecificType(existingType,
				nonNullTargetType);
		persisted.asPersistedObjectImpl().retype(newType);
		_proxies.put(id, proxy);
		return proxy;
	}

    public CreateThingOperation createCreateOperation(CUri thingCUri) {
        return new CreateOperationImpl(thingCUri);
    }

    /**
     * Rebuilds the id from its string form before handing it to the load operation.
     */
    public LoadThingOperation createLoadOperation(CUri thingUri) {
    	final CUri id = CUri.create(thingUri.toString());
        return new LoadOperationImpl(id);
    }

    /**
     * Reverting a single thing is not provided and always throws.
     */
    public void revert(IThing thing) {
        String msg = TLNS.getMLMessage("modelstore.session.not-provided").toString();
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Writes nothing itself. It only checks that the thing is this session's proxy and is not
     * read-only, because pending state is gathered at commit by asModelChanges.
     */
    public void save(IThing thing) {
        if (thing != _proxies.get(((IPersistedObject)thing).getObjectId())) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.save-instance-from-seperate-session-error");
        	mlMsg.addArgument(thing);
            throw new IllegalStateException(mlMsg.toString());
        }

        if (((IMetadataView)thing).isReadOnly()) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.save-read-only-instance-error");
        	mlMsg.addArgument(thing);
            throw new IllegalStateException(mlMsg.toString());
        }
    }

    /**
     * Loads with IThing as the type, which widens to its registered type, then applies delete's
     * checks.
     */
    public void loadAndDelete(CUri uri) {
    	final IThing thing = load(uri, IThing.class);
    	delete(thing);
    }

    /**
     * Only this session's own proxy may be deleted, and never a read-only one. The delete call
     * goes to the proxy, and containment lookups then skip proxies that report isDeleting.
     */
    public void delete(IThing thing) {
    	final IPersistedInternal internal = (IPersistedInternal)thing;
        if (internal != _proxies.get(internal.getObjectId())) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.delete-instance-from-seperate-session-error");
        	mlMsg.addArgument(thing);
            throw new IllegalStateException(mlMsg.toString());
        }

        if (internal.isReadOnly()) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.save-read-only-instance-error");
        	mlMsg.addArgument(thing);
            throw new IllegalStateException(mlMsg.toString());
        }

        internal.delete();
    }

    /**
     * Each query is pinned to the session version, so results agree with what this session has
     * loaded.
     */
    public final synchronized ModelQuery namedQuery(String queryName) {
        final ModelQuery query = modelAccess().namedQuery(queryName);
        query.setVersion(getSessionVersion());
        return query;
    }

    public final synchronized ModelQuery explicitQuery(String description, String rdqlQuery) throws SecurityException
    {
        final ModelQuery query = modelAccess().explicitQuery(description, rdqlQuery);
        query.setVersion(getSessionVersion());
        return query;
    }

    /**
     * Exactly one interface is accepted. Instance types are loaded through the session: for
     * example, ids [a, b, a] load a only once, and an id deleted in this session is left out. Any
     * other type goes straight to the store.
     */
    public final synchronized List find(Class types[], ModelQuery query) {
        if (types.length == 0) {
            throw ModelException.message("AbstractModelFactory.NO_IFACES");
        }
        if (types.length > 1) {
            String msg = Messages.getString("AbstractModelFactory.MULT_IFACES_NOT_SUPPORTED");
            throw new UnsupportedOperationException(msg);
        }

		final Class iface = types[0];
		if (isInstanceType(iface)) {
			final Set<CUri> seen = new HashSet<CUri>();
			final List<? extends CUri> found = modelAccess().find(
					CUri.class, query);
			final List<IThing> converted = new ArrayList<IThing>(found.size());
			for (CUri thingCUri : found) {
				if (seen.add(thingCUri)) {
					final IThing loaded = loadThing(thingCUri, iface);
					if (null != loaded) {
						converted.add(loaded);
					}
				}
			}

			return converted;
		} else {
			return modelAccess().find(types, query);
		}
	}

	/**
	 * Retrieves specific result columns for a query directly from the model
	 * access, without proxying them through this session.
	 */
	public Map<CUri, Map<CUri, Set<Object>>> findProperties(ModelQuery query,
			Set<CUri> predicates) {
		return modelAccess().findProperties(query, predicates);
	}

    /**
     * Synchronized so that a version changed by a commit is seen by readers on other threads.
     */
    public final synchronized long getSessionVersion() {
        return _version;
    }

    public final MetadataRegistry getMetadataRegistry() {
        return metadata();
    }

    /**
     * Returns a live view of the proxy map's values, not a copy.
     */
    Collection<IPersistedInternal> allInstances() {
        return _proxies.values();
    }

    private synchronized void assertValidSession() {
        if (null != _invalidated) {
        	final MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.invalidated");
        	mlMsg.addArgument(_invalidated);
            throw new IllegalStateException(mlMsg.toString());
        }
    }

    /**
     * Only the first cause is kept, so a later rollback does not replace an earlier invalidation
     * reason.
     */
    private synchronized void invalidateWithCause(Object cause) {
        if (null == _invalidated) {
            _invalidated = cause;
        }
    }

    /**
     * The session instance itself serves as its token.
     */
    public final Object sessionToken() {
        return this;
    }

    public final InterfaceFamily family() { return _family; }

    /**
     * Uses the identity hash so log lines can tell sessions apart without touching their state.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("InstanceAccessImpl(");
        buf.append(System.identityHashCode(this));
        buf.append(")");
        return buf.toString();
    }

    /**
     * A builder for a deferred load. The type defaults to null, meaning OWL Thing, and mustExist
     * defaults to false, until the setters change them.
     */
    private class LoadOperationImpl implements LoadThingOperation {
        private CUri _type;
        private boolean _mustExist;
        private final CUri _id;
        
        LoadOperationImpl(CUri id) {
			this._id = id;
        }

        public IThing load() throws ModelException {
            return loadInternal(_id, _type, _mustExist);
        }

		public synchronized URI getThingUri() {
			return this._id.asUri();
		}

        public LoadThingOperation setOntType(URI type)
				throws IllegalStateException {
			return setOntType(CUri.create(type));
		}

		public LoadThingOperation setOntType(CUri type)
				throws IllegalStateException {
			_type = type;
            return this;
        }

        public URI getOntType() {
			return null == _type ? null : _type.asUri();
        }

        public LoadThingOperation setMustExist(boolean mustExist)
        	throws IllegalStateException {
        	_mustExist = mustExist;
        	return this;
        }
        
        public boolean getMustExist() {
        	return _mustExist;
        }
    }

    /**
     * A builder for a deferred create. The type stays null unless set, and create() then runs the
     * session's create checks for that id.
     */
    private class CreateOperationImpl implements CreateThingOperation {
        private CUri _type;
        private final CUri _thingCUri;

        CreateOperationImpl(CUri thingCUri) {
            _thingCUri = thingCUri;
        }

        public IThing create() throws ModelException{
            return InstanceAccessImpl.this.create(_thingCUri, _type);
        }

        public URI getThingUri() {
            return _thingCUri.asUri();
        }

        public CUri getThingCUri() {
            return _thingCUri;
        }

		public CreateThingOperation setOntType(URI type)
				throws IllegalStateException {
			return setOntType(CUri.create(type));
		}

		public CreateThingOperation setOntType(CUri type)
				throws IllegalStateException {
			_type = type;
            return this;
        }

        /**
         * Takes the ontology type from the binding of the annotated class.
         */
        public CreateThingOperation setOntType(Class classWithAnnotation)
			throws IllegalStateException {
            _type = OntologyInterfaceBinding.getOntTypeCUri(classWithAnnotation);
            return this;
        }

        public URI getOntType() {
            return null == _type ? null : _type.asUri();
        }

        public CUri getOntTypeCUri() {
            return _type;
        }
    }

    /**
     * Wraps the store's result so asThing loads instance types through this session. Other types
     * are converted by getAs, and a ClassCastException there is logged as a warning and yields
     * null.
     */
    public ModelQueryResult findAll(ModelQuery query) {
        final ModelQueryResult modelAccessResult = modelAccess().findAll(query);
        // TODO: We should throw an exception if we have a type column that doesn't map to the current model.

        final TripleResultSet tripleResults = modelAccessResult.asTripleResults();
        return new ModelQueryResult(tripleResults) {
            public Object asThing(int i, Class type) {
				if (isInstanceType(type)) {
					final CUri resultId = CUri.create(getLexical(i));
                    return loadThing(resultId, type);
                }
                try {
                    return getAs(i, type);
                } catch (ClassCastException cce) {
					MLMessage mlMsg = TLNS
							.getMLMessage("modelstore.impl.discard-type-value");
                    mlMsg.addArgument(type);
                    logger.warn(mlMsg);
                    return null;
                }
            }
        };
    }

	/**
	 * A class counts as an instance type if it is assignable to IThing, IPersistedObject or
	 * IMetadataView.
	 */
	private synchronized boolean isInstanceType(final Class type) {
		Boolean isAssignableFrom = this._assignableClassMap.get(type);
		if (null == isAssignableFrom) {
			isAssignableFrom = IThing.class.isAssignableFrom(type)
					|| IPersistedObject.class.isAssignableFrom(type)
					|| IMetadataView.class.isAssignableFrom(type);
			this._assignableClassMap.put(type, isAssignableFrom);
		}
		return isAssignableFrom;
	}

	/**
	 * Returns null for an id this session holds as no longer existing, so deleted objects do not
	 * return through queries.
	 */
	private IThing loadThing(final CUri thingCUri, final Class iface) {
		IThing loaded = null;
		// Only load objects that are unknown to this session or still exist in it.
		final PersistedImpl asIs = this._persisteds.get(thingCUri);
		if (null == asIs || asIs.isExists()) {
			loaded = load(thingCUri, iface);
		}
		return loaded;
    }

    /**
     * Setting this before the first governed commit replaces the journal that would otherwise come
     * from the store's features.
     */
    public synchronized void setJournalAccess(JournalAccess ja) {
        _journalAccess = ja;
    }

    /**
     * Fetched once from the features and then reused by later commit attempts.
     */
    private synchronized JournalAccess getJournalAccess () {
        if ( _journalAccess == null ) {
            _journalAccess = getFeature(JournalAccess.class);
        }
        return _journalAccess;
    }
}
