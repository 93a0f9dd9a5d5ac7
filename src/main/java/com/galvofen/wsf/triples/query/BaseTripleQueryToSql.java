/*
 * Builds a SELECT DISTINCT statement over the statement table from a triple query, using each
 * query arc as an alias for one row of that table. generateSql clears all buffers, fills the
 * select list from the result nodes, then adds where conditions, then builds the from list. The
 * where conditions come from node constraints, joins between arcs that share a node, and
 * partition, type and version limits on complete arcs. Subclasses supply lookups between values,
 * ids and type codes, arc type conditions and access to result columns. Instances hold mutable
 * per-query state, and resultAsTypedValues depends on the column layout left by the latest
 * generateSql call.
 */
package com.galvofen.wsf.triples.query;

import com.ibm.tyto.query.model.ConstraintHandler;
import com.ibm.tyto.query.model.NodeConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.framework.triples.util.ListBuffer;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * <p> Converts a triple query into a SQL statement. </p> 
 */

public abstract class BaseTripleQueryToSql
    implements ConstraintHandler
{

    private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();
    
    protected final Log logger = TriplestoreApiGlobalization.getLog(getClass());
    
    protected static final boolean INCLUDE_TYPES_IN_SELECT = false;
      
    protected static final boolean SINGLE_COLUMN_FOR_SUBQUERY = true;

    // sql string fragments
    static final String STATEMENT_TABLE = "w_statement"; /*$NON-NLS-1$*/
    /**
     * Each suffix is appended to an arc alias to form a column reference; for example, an arc
     * named a0 gives a0.subj_id.
     */
    static final String PARTITION_SUFFIX = ".partition_id"; /*$NON-NLS-1$*/
    static final String SUBJECT_SUFFIX = ".subj_id"; /*$NON-NLS-1$*/
    static final String PREDICATE_SUFFIX = ".pred_id"; /*$NON-NLS-1$*/
    static final String OBJECT_SUFFIX = ".obj_id"; /*$NON-NLS-1$*/
    public static final String TYPE_SUFFIX = ".obj_typ_cd"; /*$NON-NLS-1$*/
    static final String VERSION_FROM_SUFFIX = ".version_from"; /*$NON-NLS-1$*/
    static final String VERSION_TO_SUFFIX = ".version_to"; //$NON-NLS-1$
    
    // query metadata

    private final ListBuffer _select = new ListBuffer(", "); //$NON-NLS-1$
    private final ListBuffer _from = new ListBuffer(", "); //$NON-NLS-1$
    private final ListBuffer _where = new ListBuffer(" AND "); //$NON-NLS-1$
    /**
     * Holds one entry per result node, in select order, and tells resultAsTypedValues whether to
     * decode that node's id as a resource or by its type code.
     */
    private final List<Boolean> _columnIsResource = new ArrayList<Boolean>();
    /**
     * Holds the arcs whose columns fieldName has referenced; addFromClauses lists these in FROM
     * even when the arc is not complete.
     */
    private final Set<QueryArc> _mentioned = new HashSet<QueryArc>();
    /**
     * When this is null, no partition condition is added.
     */
    private final Integer _partitionId;
        
    // state
    private TripleQuery _tripleQuery;
    private boolean _subQueryUsage;
    /**
     * Counts select columns: two per result node (type code, then id) in a top-level query, and
     * one per node in subquery mode.
     */
    private int _columnCount = 0;

    public BaseTripleQueryToSql(Integer partitionId) {
        this._partitionId = partitionId;
    }

    protected abstract int getTypeCodeForXsdType(String xsdType);

    protected abstract long getIdForValue(String typeURI, Object lexicalForm);

    protected abstract TypedLexicalValue getValueFromTypeAndId(String typeURI, long id);

    protected abstract TypedLexicalValue getValueFromCodeAndId(int typeCode, long id);

    /**
     * Initializes this instance to compile the specified query.
     * 
     * @param query
     *            the query to compile
     */
    
    public String generateSql(TripleQuery query) {
        return generateSql(query, false);
    }
    
    public String generateSql(TripleQuery query, boolean usedInSubQuery) {        
        // Clears the buffers from any earlier call; without this, clauses from successive queries
        // would pile up in one statement.
        reset();
        this._tripleQuery = query;
        this._subQueryUsage = usedInSubQuery;
        
        // Select and where clauses must be built before from clauses, because fieldName records
        // the referenced arcs in _mentioned and addFromClauses reads that set.
        addSelectClauses(query, usedInSubQuery);
        addWhereClauses(query);
        addFromClauses(query);
        return toString();
    }
    
    /**
     * Lets subclasses and constraint callbacks append their own conditions, which are joined with
     * AND.
     */
    protected ListBuffer where() {
        return _where;
    }
    
    /**
     * Converts a result row of an executed query to a list of
     * {@link TypedLexicalValue} bean instances, one per result node.
     * 
     * @param subRow
     *            a row of the result of executing the generated SQL
     * @return the typed values of the result nodes
     */
    public List<TypedLexicalValue> resultAsTypedValues(Object subRow) {
        // Reads columns in pairs: column i holds the type code and column i+1 holds the id. For
        // example, two result nodes give _columnCount 4, and node k uses columns 2k and 2k+1 and
        // flag k. This pairing matches the layout of a non-subquery call.
        List<TypedLexicalValue> beans = new ArrayList<TypedLexicalValue>(
                _columnCount / 2);

        for (int i = 0; i < _columnCount; i += 2) {
            long id = getColumnValue(subRow, i+1).longValue();
            // For resource nodes the type-code column is ignored, and the id is resolved as a
            // URI-typed value.
            boolean isResource = _columnIsResource.get(i / 2).booleanValue();                    
            if ( isResource ) {
                //we dont care what type it is, so pass in a bogus one:
                beans.add( getValueFromTypeAndId( "http://www.w3.org/2001/XMLSchema#anyURI",id) );
            }
            else {
                int code = getColumnValue(subRow, i).intValue();
                beans.add(getValueFromCodeAndId(code,id));
            }
        }

        return beans;
    }
    
    protected abstract Number getColumnValue(Object sqlRowResult, int i);

    protected abstract void addArcTypeConstraint(QueryArc arc);

    // implementation

    private void addSelectClauses(TripleQuery query, boolean usedInSubQuery) {
        List resList = query.results();
        
        // A subquery must produce exactly one column, so any result count other than one is
        // rejected with IllegalArgumentException.
        if ( usedInSubQuery && resList.size() != 1 ) {
            MLMessage mlMsg = TLNS.getMLMessage("api.query.one-result-node-for-subquery");
            mlMsg.addArgument(query);
            throw new IllegalArgumentException(mlMsg.toString());
        }
        
        for (Iterator results = resList.iterator(); results.hasNext();) {
            QueryNode node = (QueryNode) results.next();
            
            // A result node with no usages is a constant that is not bound to any arc, so it has
            // no column to select and is rejected.
            if (node.getUsageCount() <= 0) {
                MLMessage mlMsg = TLNS.getMLMessage("api.query.non-support-for-constants-in-result");
                mlMsg.addArgument(node);
                throw new IllegalStateException(mlMsg.toString());
            }
            
            if ( !usedInSubQuery ) {
                // The type code is read from the obj_typ_cd column of the node's usage arc; it is
                // left out in subquery mode.
                _select.append(node.getSomeUsage().getName() + TYPE_SUFFIX);
                _columnCount++;
            }            
            // fieldName also records the arc it picks, which ensures that arc appears in FROM.
            _select.append(fieldName(node));
            _columnCount++;            
            _columnIsResource.add( Boolean.valueOf(node.isBoundAsResource()) );
        }
    }

    private void addFromClauses(TripleQuery query) {
        // add arcs to the from clause

        for (Iterator arcs = query.arcs().iterator(); arcs.hasNext();) {
            QueryArc arc = (QueryArc) arcs.next();

            // Arcs that are neither complete nor referenced by a column get no table alias.
            if (arc.isComplete() || _mentioned.contains(arc)) {
                _from.append(STATEMENT_TABLE + " " + arc.getName()); //$NON-NLS-1$
            }
        }
    }

    private void addWhereClauses(TripleQuery query) {
        addNodeConstraints(query);
        addArcConstraints(query);
    }

    private void addNodeConstraints(TripleQuery query) {
        for (Iterator nodes = query.nodes().iterator(); nodes.hasNext();) {
            QueryNode node = (QueryNode) nodes.next();

            // Nodes with no usages are not bound to any arc column, so they add no conditions.
            if (node.getUsageCount() > 0) {
                addNodeValueConstraint(node);
                addInterArcConstraints(node);
            }
        }
    }

    private void addArcConstraints(TripleQuery query) {
        for (Iterator arcs = query.arcs().iterator(); arcs.hasNext();) {
            QueryArc arc = (QueryArc) arcs.next();
            
            // Only complete arcs receive partition, type and version conditions.
            if ( arc.isComplete() ) {
                //only add the partition constraint if the query is 
                //not cross partition
                if( !query.isCrossPartition() ) {
                    addArcPartitionConstraint(arc);
                }
                addArcTypeConstraint(arc);
                addArcVersionConstraint(arc);
            }
        }
    }

    private void addArcPartitionConstraint(QueryArc arc) {
        if ( _partitionId != null ) {            
            // For example, arc a0 with partition 5 gives "a0.partition_id = 5".
            _where.append( arc.getName()+PARTITION_SUFFIX+" = "+_partitionId );
        }
    } 
    
    private void addArcVersionConstraint(QueryArc arc) {
        addArcVersionConstraint(arc.getName() + VERSION_FROM_SUFFIX,
                arc.getStartConstraint());
        addArcVersionConstraint(arc.getName() + VERSION_TO_SUFFIX, arc
                .getEndConstraint());
    }

    private void addArcVersionConstraint(String rowDotColumn,
            RangeConstraint constraint) {
        // Operator and value are concatenated without spaces; for example, if the operator is ">"
        // and the value is 3 on arc a0, this appends "a0.version_from>3". Each bound that is set
        // adds its own condition.
        if ( constraint.isGreaterSpecified() ) {
            _where.append(rowDotColumn + constraint.getGreaterOperator() + constraint.getGreaterValue());
        }
        
        if ( constraint.isLessSpecified() ) {
            _where.append(rowDotColumn + constraint.getLessOperator() + constraint.getLessValue());
        }
    }

    private void addNodeValueConstraint(QueryNode node) {
        NodeConstraint constraint = node.getConstraint();

        // A node with no constraint adds no value condition; otherwise the constraint calls back
        // into this handler.
        if (constraint == null)
            return;

        // conversion occurs with constraint visitors
        constraint.apply(node, this);
    }

    private void addInterArcConstraints(QueryNode node) {
        int count = node.getUsageCount();
        // A node with fewer than two usages has nothing to join.
        if ( count < 2 ) {
            return;
        }
        
        // ref is the node's canonical column, taken from the first usage found in partition,
        // subject, predicate, object order.
        String ref = fieldName(node);

        interArcInternal(ref, node.getPartitionUsages(),
                PARTITION_SUFFIX);
        interArcInternal(ref, node.getSubjectUsages(), SUBJECT_SUFFIX);
        interArcInternal(ref, node.getPredicateUsages(), PREDICATE_SUFFIX);
        interArcInternal(ref, node.getObjectUsages(), OBJECT_SUFFIX);
    }

    private void interArcInternal(String ref, List list, String suffix) {
        for (int i = 0; i < list.size(); i++) {
            QueryArc arc = (QueryArc) list.get(i);

            // Incomplete arcs are not joined. The canonical column itself is skipped so that no "x
            // = x" condition is added. For example, a node that is the subject of a0 and the
            // object of a1 gives ref a0.subj_id and adds "a1.obj_id = a0.subj_id".
            if (arc.isComplete()) {
                String other = arc.getName() + suffix;

                if (!ref.equals(other))
                    _where.append(other + " = " + ref);
            }
        }
    }

    
    // toString

    public String toString() {
        // Builds the statement from whatever the buffers currently hold, so it reflects the latest
        // generateSql call.
        return "SELECT DISTINCT " + _select + " FROM " + _from + " WHERE " + _where; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    protected void reset() {
        this._tripleQuery=null;
        this._subQueryUsage=false;
        this._columnCount=0;
        _select.reset();
        _from.reset();
        _where.reset();
        _columnIsResource.clear();        
        _mentioned.clear();
    }

    /**
     * Checks usages in priority order: partition, then subject, then predicate, then object, and
     * returns the first arc's column. It records that arc in _mentioned as a side effect. It
     * throws IllegalStateException when the node has no usages.
     */
    public String fieldName(QueryNode node) {
        QueryArc ptnArc = getFirstArc(node.getPartitionUsages());
        if (ptnArc != null) {
            _mentioned.add(ptnArc);
            return ptnArc.getName() + PARTITION_SUFFIX;
        }

        QueryArc subjArc = getFirstArc(node.getSubjectUsages());
        if (subjArc != null) {
            _mentioned.add(subjArc);
            return subjArc.getName() + SUBJECT_SUFFIX;
        }

        QueryArc predArc = getFirstArc(node.getPredicateUsages());
        if (predArc != null) {
            _mentioned.add(predArc);
            return predArc.getName() + PREDICATE_SUFFIX;
        }

        QueryArc objArc = getFirstArc(node.getObjectUsages());
        if (objArc != null) {
            _mentioned.add(objArc);
            return objArc.getName() + OBJECT_SUFFIX;
        }

        MLMessage mlMsg = TLNS.getMLMessage("api.query.node-not-bound-to-arcs");
        mlMsg.addArgument(node);
        throw new IllegalStateException(mlMsg.toString());
    }

    public QueryArc getFirstArc(List<QueryArc> list) {
        // Returns null for an empty list, which fieldName treats as "try the next position".
        return list.isEmpty() ? null : list.get(0);
    }

    protected final Integer getPartitionId() {
        return _partitionId;
    }

    protected final TripleQuery getQuery() {
        return _tripleQuery;
    }

    protected final boolean isSubQueryUsage() {
        return _subQueryUsage;
    }
}
