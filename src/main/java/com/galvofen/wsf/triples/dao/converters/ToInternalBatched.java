package com.galvofen.wsf.triples.dao.converters;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.ChangeScriptImpl;
import com.galvofen.fabric.triples.StatementPattern;
import com.galvofen.fabric.triples.TripleAssert;
import com.galvofen.fabric.triples.TripleOp;
import com.galvofen.fabric.triples.TripleRetract;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.jena.WrappedModel;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.dao.InternalChanges;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps another ToInternal and splits large change sets into batches of at most N operations. Each
 * batch is converted through the delegate, and the resulting assert and retract lists are merged
 * in batch order.
 */
public class ToInternalBatched implements ToInternal {

	private static final String SYSTEM_PROPERTY = "fabric.storage.max-literals-in-tx";
	private static final Log logger = LogFactory.getLog(ToInternalBatched.class);
	private static final int DEFAULT_BATCH_SIZE = -1;

	private final ToInternal _delegate;
	private int _batchSize;
	
	public ToInternalBatched(ToInternal delegate) {
		this._delegate = delegate;
		this._batchSize = DEFAULT_BATCH_SIZE;
	}
	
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
		// The system property is read again on every call, so changing it takes effect without a
		// new instance. A value that is not an integer throws NumberFormatException here.
		updateBatchSizeFromEnvironment();
		logger.debug("Using batch size : " + this._batchSize);
		
		// Zero or a negative size, including the default of -1, turns batching off. The caller's
		// changes then go to the delegate untouched, without being consolidated.
		if (this._batchSize <= 0)
			return _delegate.toInternalChanges(tChanges, partitionUri);
			
		// Consolidation must happen first, so that inserts and deletes count toward the batch
		// size. It modifies tChanges in place, and that same modified object is wrapped into the
		// result below.
		List<TripleChanges> batches = toBatches(consolidate(tChanges), this._batchSize);
		List asserts = new ArrayList();
		List retracts = new ArrayList();
		
		for (TripleChanges batch : batches) {
			InternalChanges toInternalBatch = _delegate.toInternalChanges(batch, partitionUri);
			asserts.addAll(toInternalBatch.getAssertedStatements());
			retracts.addAll(toInternalBatch.getRetractedStatements());
		}
		
		return InternalChanges.wrap(asserts, retracts, tChanges, loadPartitionValue(partitionUri).getId());
	}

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
	public Set createStatementBeans(WrappedModel wModel, CUri partitionUri) {
		return _delegate.createStatementBeans(wModel, partitionUri);
	}

	private void updateBatchSizeFromEnvironment() {
        String fromEnvironment = System.getProperty(SYSTEM_PROPERTY);
        if (null != fromEnvironment) {
        	this._batchSize = Integer.parseInt(fromEnvironment); 
        } else {
        	this._batchSize = DEFAULT_BATCH_SIZE;
        }
	}

	/**
	 * Cuts the script into consecutive chunks and keeps operation order. For example, 5 operations
	 * with a batch size of 2 give batches of 2, 2 and 1. An empty script gives no batches, so the
	 * merged lists stay empty.
	 */
	private List<TripleChanges> toBatches(TripleChanges consolidated, int batchSize) {
		List<TripleChanges> batches = new ArrayList<TripleChanges>();
		ChangeScriptImpl currentScript = new ChangeScriptImpl();
		for (Object object : consolidated.getChangeScript().getOperations()) {
			TripleOp op = (TripleOp) object;
			currentScript.addTripleOp(op);
			if (currentScript.getOperations().size() >= batchSize) {
				TripleChanges batch = new TripleChanges();
				batch.setChangeScript(currentScript);
				batches.add(batch);
				currentScript = new ChangeScriptImpl();
			}
		}
		// Holds the remainder when the operation count is not a multiple of the batch size.
		if (currentScript.getOperations().size() > 0) {
			TripleChanges batch = new TripleChanges();
			batch.setChangeScript(currentScript);
			batches.add(batch);
		}
		return batches;
	}

	/**
	 * Moves all inserts and deletes into the change script so the changes can be split into batches.
	 */
	private TripleChanges consolidate(TripleChanges changes) {
		ChangeScriptImpl script = new ChangeScriptImpl();
		for (Object object : changes.getChangeScript().getOperations()) {
			script.addTripleOp((TripleOp) object);
		}
		
		Collection<Arc> inserts = changes.getInserts();
		if (!inserts.isEmpty()) {
			for (Arc arc : inserts) {
				script.addTripleOp(TripleAssert.create(arc));
			}
		}
		
		Collection<Arc> deletes = changes.getDeletes();
		if (!deletes.isEmpty()) {
			for (Arc arc : deletes) {
				script.addTripleOp(TripleRetract.create(StatementPattern.forArc(arc)));
			}
		}
		
		// After this, every change is carried only by the script. The caller's object no longer
		// reports separate inserts or deletes.
		changes.setInserts(null);
		changes.setDeletes(null);
		changes.setChangeScript(script);
		return changes;
	}

	public ObjectBean loadObjectValue(TypedLexicalValue objTlv, String xsdType) {
		return _delegate.loadObjectValue(objTlv, xsdType);
	}

	public UriBean loadPartitionValue(CUri partitionUri) {
		return _delegate.loadPartitionValue(partitionUri);
	}

}
