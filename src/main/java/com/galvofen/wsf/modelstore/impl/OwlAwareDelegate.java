/*
 * Adapts a triple store for OWL model content. It cleanses incoming ontology content, replaces
 * namespaces in the store, exports namespaces as ModelContent snapshots, and serves
 * MetadataRegistry objects per store version through a cache. The anonymous MetadataRegistryCache
 * asks the triple store for version info and schema-change boundaries, and builds registries with
 * one incremental MetadataRegistryBuilder kept in _metadataRegistryBuilder. Replacing a namespace
 * flushes the cache from the new version, and switching partition flushes it from 0. initialize
 * needs the triple store to be set already, because it registers query transforms on it; close
 * releases the subsystem and then the store.
 */
package com.galvofen.wsf.modelstore.impl;

import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.framework.model.ModelContent;
import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.cleanser.OntologyCleanser;
import com.galvofen.framework.model.dbstore.MetadataRegistryCache;
import com.galvofen.framework.model.expert.InstanceOfPropertyExpert;
import com.galvofen.framework.model.expert.SubClassOfExpert;
import com.galvofen.framework.model.expert.SuperClassOfExpert;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.model.metadata.MetadataRegistryBuilder;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.owl.OwlLoadOperation;
import com.galvofen.support.owl.RdfModel;
import com.galvofen.wsf.modelstore.search.expert.ClassInstanceOfExpert;
import com.galvofen.wsf.support.io.ByteStreamBuffer;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilder;
import com.galvofen.wsf.support.spring.subsystem.SubsystemBuilderAware;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.support.uri.UUIDGenerator;
import com.galvofen.wsf.triples.store.TripleStoreInternal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class OwlAwareDelegate extends ModelTripleAdapter implements SubsystemBuilderAware {

    /**
     * Passed as the governance prefix when downloadAll backs up every namespace.
     */
    public static final String UMBRELLA_ONT_NS =
            "modelstore://combined/ont#";

    // subsystem to which this delegate belongs, so it can halt the whole store if
    // needed. This field must be synchronized on 'this'
    private SubsystemBuilder _subsysBuilder;

    // the tripleStore Metadata
    private final MetadataRegistryCache _metadataRegistryCache = new MetadataRegistryCache() {
        // override abstract implementations specific to runtime
        @Override
        protected VersionInfo getVersionInfo(final long version) {
            // The requested version goes through concreteVersion before the lookup, so a symbolic
            // version is not sent to the store as is.
            return getTripleStore().getVersionInfo(concreteVersion(version));
        }

        @Override
        protected VersionInfo findPreviousSchemaChangeVersion(final long version) {
            // A null namespace asks the store for the latest schema change in any namespace at or
            // before the given version.
            return getTripleStore().findPreviousSchemaChange(version, null /* any ns*/);
        }

        @Override
        protected VersionInfo findNextSchemaChangeVersion(final long adjusted) {
            return getTripleStore().findNextSchemaChange(adjusted, null /* any ns*/);
        }

        // There are three paths. The first call creates the shared builder for the range. If the
        // shared builder has already moved past the requested range, a separate builder is built
        // for this request so the shared one is not rewound or corrupted. Otherwise the shared
        // builder is advanced to nextVersion and built.
        @Override
        protected MetadataRegistry loadMetadataRegistry(final Integer nextVersion, final long versionTo) {
            if( !isMDRBuilderInitialized() ) {
                initializeMDRBuilder(nextVersion, versionTo);
            } else {
                // if metadata registry is already past this subset, rebuild into new registry to avoid corruption
                if( _metadataRegistryBuilder.hasSurpassed(nextVersion, versionTo) ) {
                    // This builder is not stored, so later requests still go through the shared
                    // builder.
                    MetadataRegistryBuilder throwAway = new MetadataRegistryBuilder(getTripleStore(), nextVersion, versionTo);
                    return throwAway.build();
                }
                updateMDRBuilder(nextVersion);
            }

            return _metadataRegistryBuilder.build();
        }

        @Override
        protected void initializeMDRBuilder(Integer nextVersion, long versionTo) {
            _metadataRegistryBuilder = new MetadataRegistryBuilder(getTripleStore(), nextVersion, versionTo);
        }

        @Override
        protected boolean isMDRBuilderInitialized() {
            return null != _metadataRegistryBuilder;
        }

        @Override
        protected void updateMDRBuilder(Integer nextVersion) {
            _metadataRegistryBuilder.updateBuilder(nextVersion);
        }

        @Override
        protected void resetMDRBuilder() {
            // Clearing the field makes the next loadMetadataRegistry take the initializeMDRBuilder
            // path and start over.
            _metadataRegistryBuilder = null;
        }
    };

    /**
     * Ontology cleanser to clean incoming content.
     */
    private OntologyCleanser _ontologyCleanser;

    /**
     * incremental metadata registry builder.
     */
    private MetadataRegistryBuilder _metadataRegistryBuilder;


    private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

    /**
     * Registers four query transforms, each given this delegate. getTripleStore() must already be
     * set, or the first call fails.
     */
    public void initialize() {
        // register the query experts with the triple store
        getTripleStore().registerTransform(new ClassInstanceOfExpert(this));
        getTripleStore().registerTransform(new InstanceOfPropertyExpert(this));
        getTripleStore().registerTransform(new SubClassOfExpert(this));
        getTripleStore().registerTransform(new SuperClassOfExpert(this));
    }

    // destroys the owning subsystem first, then closes the triple store.
    public synchronized void close() {
        // Each reference is set to null after it is released, so a second close skips both steps.
        if (_subsysBuilder != null) {
            _subsysBuilder.destroy();
            _subsysBuilder = null;
        }

        if (getTripleStore() != null) {
            getTripleStore().close();
            setTripleStore(null);
        }
    }

    public synchronized void setSubsystemBuilder(final SubsystemBuilder builder) {
        _subsysBuilder = builder;
    }

    /**
     * Synchronized, so cache lookups and use of the shared builder from this method are serialized
     * on this object, the same lock that close and setSubsystemBuilder use.
     */
    @Override
    public synchronized MetadataRegistry getMetadataRegistry(final long requestedVersion) {
        return _metadataRegistryCache.getMetadataRegistry(concreteVersion(requestedVersion));
    }

    @Override
    protected void flushMetadataRegistry(final long fromVersion) {
        _metadataRegistryCache.flushMetadataRegistry(fromVersion);
    }


    public List<String> listAllNamespaces() {
        return getTripleStore().allKnownNamespaces();
    }

    /**
     * Cleanses the content, replaces its namespace in the store together with the governance
     * changes, then flushes cached registries from the returned version. An IOException is logged
     * and rethrown as ModelException.
     */
    public long replaceNamespace(ModelContent incoming, boolean allowAnonymous, TripleChanges govChanges) {
        ModelContent content = cleanseOntology(incoming);

        try {
            String contentNamespace = asString(content.getNamespaceCUri());
            InputStream contentStream = content.asInputStream();
            // The cast needs the configured store to implement TripleStoreInternal; any other
            // TripleStore implementation gives a ClassCastException here.
            long schemaEpoch = ((TripleStoreInternal) getTripleStore()).replaceNamespace(contentNamespace, contentStream, govChanges);
            // The flush starts at the version this replacement produced, so registries cached for
            // the old schema are not served for it.
            flushMetadataRegistry(schemaEpoch);
            return schemaEpoch;
        } catch (IOException e) {
            MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.replace-namespace-error");
            GENERAL_LOG.warn(mlMsg, e);
            throw new ModelException(e);
        }
    }

    /**
     * Passes null governance changes to the three-argument form.
     */
    public long replaceNamespace(ModelContent incoming, boolean allowAnonymous) {
        return replaceNamespace(incoming, allowAnonymous, null);
    }


    public ModelContent downloadAll(long version) {
        ByteStreamBuffer bytes = new ByteStreamBuffer();
        try {
            getTripleStore().backupAllNamespaces(version, bytes.writeStream(), UMBRELLA_ONT_NS);
            CUri contentUri = CUri.create("snapshot://r" + UUIDGenerator.generate() + ".rdf");
            return new ModelContent(contentUri, bytes.currentContents(), version);
        } catch (ModelException mx) {
            throw mx;
        } catch (Exception e) {
            String msg = TLNS.getMLMessage("modelstore.impl.download-all-model-extract-from-database-error").toString();
            throw new ModelException(msg, e);
        }finally {
            bytes.close();
        }
    }

    /**
     * Works like downloadAll but for one namespace, and it uses the namespace string itself as the
     * content URI.
     */
    public ModelContent downloadNamespace(long version, String namespace) {
        ByteStreamBuffer bytes = new ByteStreamBuffer();
        try {
            getTripleStore().backupNamespace(namespace, version, bytes.writeStream());
            CUri nsUri = CUri.create(namespace);
            return new ModelContent(nsUri, bytes.currentContents(), version);
        } catch (ModelException mx) {
            // rethrow
            throw mx;
        } catch (Exception e) {
            // The namespace is added to the translated message as an argument, so the error names
            // the namespace that failed.
            MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.namespace-extract-from-database-error");
            mlMsg.addArgument(namespace);
            throw new ModelException(mlMsg.toString(), e);
        }finally {
            bytes.close();
        }
    }

    /**
     * Always parses the content into an RdfModel, even when no cleanser is set. The content is
     * re-serialized only when the cleanser reports a change. If serialization fails, a warning is
     * logged and the original content is returned unchanged.
     */
    private ModelContent cleanseOntology(final ModelContent content) {
        // Clean the content before loading it, just in case ...
        ModelContent cleaned = content;

        OwlLoadOperation op = new OwlLoadOperation();
        op.setInputStream(content.asInputStream());
        RdfModel model = op.loadRdf();

        if(_ontologyCleanser != null) {
            boolean changed = _ontologyCleanser.cleanseOntology(model);
            if (changed) {
                // Commits the cleanser's queued edits to the model before it is saved.
                model.commitQueued();
                try {
                    // Keeps the original namespace and version and swaps in only the cleaned
                    // bytes.
                    cleaned = new ModelContent(content.getNamespaceCUri(), model.saveOperation().getResultStream(), content.getVersion());
                } catch (IOException e) {
                    MLMessage msg = TLNS.getMLMessage("modelstore.impl.ontology-clean-error");
                    GENERAL_LOG.warn(msg, e);
                }
            }
        }
        return cleaned;
    }

    public void setOntologyCleanser(final OntologyCleanser cleanser) {
        _ontologyCleanser = cleanser;
    }

    // intentionally does nothing
    public void setOntologyResource(final String resourceName) {
    }

    /**
     * Null-safe: content with no namespace CUri gives a null namespace string.
     */
    private String asString(final CUri uri) {
        return null == uri ? null : uri.toString();
    }

    /** Switches the store to the partition; the registries built from another partition's schema are dropped. */
    public void setPartition(CUri partition) {
    	getTripleStore().setPartition(partition);
    	// Flushing from version 0 covers every cached version.
    	flushMetadataRegistry(0);
    }
}
