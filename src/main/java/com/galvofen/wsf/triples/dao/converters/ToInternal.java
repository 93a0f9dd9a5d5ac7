package com.galvofen.wsf.triples.dao.converters;

import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.jena.WrappedModel;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.dao.InternalChanges;

import java.util.Set;

/**
 * Converts triple changes or a whole model into StatementBeans keyed by numeric ids, and loads or
 * creates the value rows those ids point to. A null partition URI means partitioning is not in
 * use.
 */
public interface ToInternal {

	/**
	 * Create an internal representation of the modifications in <code>tChanges</code> that can be asserted and
	 * retracted against the database. In addition, if partitioning is enabled, the triples modified will be
	 * tagged with partition information in the returned <code>InternalChanges</code> bean. The changes in the tChanges
	 * object will not be reflected in the database as the result of this call.
	 * @param tChanges The bulk changes to be converted.
	 * @param partitionUri The CUri of the partition to be modified. May be null if partitioning is not in use.
	 * @return A new InternalChanges object to be asserted and retracted against the content DB
	 */
    public InternalChanges toInternalChanges(TripleChanges tChanges, CUri partitionUri);

    /**
     * Create a set of statement beans to be asserted for a given set of statements in a WrappedModel object. This
     * method differs from toInternalChanges in a quite subtle way: there is no support for fine-grained
     * asserts, retracts, and modifies; everything in the WrappedModel is assumed to be a new statement and
     * will be asserted into the database.
     * @param wModel The wrapped model to be translated.
     * @param partitionUri The partition the model will be asserted in. May be <code>null</code> when partitioning
     *                     is not in use.
     * @return A set of new StatementBeans corresponding to the statements in the model.
     */
    public Set<StatementBean> createStatementBeans(WrappedModel wModel, CUri partitionUri);

    /**
     * Obtains the value object (previously existing or newly created) that corresponds to the given TypedLexicalValue.
     *
     * @param objTlv -- content for value; may not be null
     * @param xsdType -- URI describing the type to use
     * 
     * @return non-null value object
     */
    public ObjectBean loadObjectValue(TypedLexicalValue objTlv, String xsdType);

    /**
     * Obtains the partition bean (previously existing or newly created) that corresponds to the given partition URI.
     *
     * @param partitionUri -- partition uri to load or create
     *
     * @return non-null partition object
     */
    public UriBean loadPartitionValue(CUri partitionUri);
}
