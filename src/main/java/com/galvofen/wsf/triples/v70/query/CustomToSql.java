/*
 * Translates tyto triple queries into SQL for the value-table storage model by overriding the
 * hooks of BaseTripleQueryToSql. Each handle method wraps its constraint in a SpecializedWhere,
 * appends the rendered SQL to the where buffer and records any arc whose type code that clause
 * already constrains. addArcTypeConstraint consults that record, so an arc is skipped only if its
 * constraint was handled before the arc's type condition is added; reset clears the record
 * together with the base state. Value and id lookups resolve a ValueTypeProfile from
 * ProfileRegistry by xsd type or type code, fetch beans through the ValueSupplier and convert with
 * StorageJavaToRdf.
 */
package com.galvofen.wsf.triples.v70.query;

import com.ibm.tyto.locale.LocaleSupplier;
import com.ibm.tyto.query.model.ExactConstraint;
import com.ibm.tyto.query.model.LikeConstraint;
import com.ibm.tyto.query.model.NotInConstraint;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.SubQueryConstraint;
import com.ibm.ws.fabric.triples.mappers.StorageJavaToRdf;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.ObjectLiteralAnyBean;
import com.galvofen.wsf.triples.beans.StringLiteralBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.SqlQuery;
import com.galvofen.wsf.triples.query.BaseTripleQueryToSql;
import com.galvofen.wsf.triples.v70.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;

import java.util.LinkedHashSet;

/**
 * This is a custom subclass of BaseTripleQueryToSql that overrides how we
 * generate query constraint clauses.
 */
public class CustomToSql extends BaseTripleQueryToSql {
    /**
     * Shared converter used both to turn query values into typed lexical values and to turn stored
     * beans back into them.
     */
    private static final StorageJavaToRdf J2R = StorageJavaToRdf.getInstance();

    /**
     * Arc names already type-constrained by a specialized clause; a set, so a second clause on the
     * same arc adds nothing, and it keeps insertion order.
     */
    private final LinkedHashSet<String> _typeSpecialCasedArcs = new LinkedHashSet<>();
    private final ValueSupplier _supplier;
    private final DatabaseTypeEnum _dbType;
    private final LocaleSupplier _localeSupplier;
    
    public CustomToSql(ValueSupplier supplier, LocaleSupplier localeSupplier, DatabaseTypeEnum dbType, Integer partition) {
        super(partition);
        _supplier = supplier;
        _dbType = dbType;
        _localeSupplier = localeSupplier;
    }
    
    /**
     * Copy used for nested subqueries: it shares the supplier, database type, locale supplier and
     * partition, but gets its own empty special-cased arc set from the field initializer.
     */
    CustomToSql(CustomToSql toSql) {
        super (toSql.getPartitionId());
        _supplier = toSql._supplier;
        _dbType = toSql._dbType;
        _localeSupplier = toSql._localeSupplier;
    }

    /**
     * Read by the LIKE clause builder to decide whether to append an ESCAPE clause.
     */
    DatabaseTypeEnum dbType() {
        return _dbType;
    }
    
    @Override
    protected void reset() {
        // Clearing the arcs here keeps a reused instance from skipping type conditions for arcs
        // special-cased by an earlier query.
        super.reset();
        _typeSpecialCasedArcs.clear();
    }

    /**
     * Some specialized where clauses already constrain the arc on its type.
     * Those arcs are collected while the where clauses are processed, and
     * no further type condition is added for them here.
     */
    @Override
    protected void addArcTypeConstraint(QueryArc arc) {
        String xsdType = arc.getObject().getTypeUri();
        if (xsdType == null) {
            // the arc object could be an any node,
            // so no type constraint.
            return;
        }
        
        String arcName = arc.getName();
        boolean isArcTypeSpecialCased = _typeSpecialCasedArcs.contains(arcName);
                
        // For example, arc "a1" with a string object whose profile type code is 5 appends "a1" +
        // TYPE_SUFFIX + " = 5", unless a clause already recorded "a1".
        if (!isArcTypeSpecialCased) {
            where().append(arcName + TYPE_SUFFIX + " = " + getTypeCodeForXsdType(xsdType));            
        }    
    }
    
    /**
     * Each handle overload only picks the SpecializedWhere subclass; all SQL building happens in
     * that object's toString.
     */
    public void handle(QueryNode node, ExactConstraint exact) {
        appendSpecializedWhere(new WhereForExactConstraint(this, node, exact));
    }    

    public void handle(QueryNode node, OneOfConstraint oneOf) {
        appendSpecializedWhere(new WhereForOneOfConstraint(this, node, oneOf));
    }   

    public void handle(QueryNode node, LikeConstraint like) {
        appendSpecializedWhere(new WhereForLikeConstraint(this, node, like));
    }

    public void handle(QueryNode node, NotInConstraint notIn) {
        appendSpecializedWhere(new WhereForNotInConstraint(this, node, notIn));
    }

    public void handle(QueryNode node, SubQueryConstraint subQuery) {
        appendSpecializedWhere(new WhereForSubQueryConstraint(this, node, subQuery));
    }

    /**
     * toString must run before getSpecialCased, because subclasses mark their arc while building
     * the expression; an UnknownValueException from toString propagates before anything is
     * appended.
     */
    private void appendSpecializedWhere(SpecializedWhere operation) {
        String stringForm = operation.toString();
        // A null string form, as from a LIKE constraint without an expression, appends nothing and
        // leaves the clause unrecorded.
        if (stringForm != null) {
            where().append(stringForm);
        }
        
        if (operation.getSpecialCased() != null) {
            _typeSpecialCasedArcs.add(operation.getSpecialCased().getName());
        }
    }

    /**
     * Appends one restriction for each bound of the range (greater, less, not equals)
     * that is specified.
     *
     * @param node node to constrain
     * @param range range constraint on the node
     */
    public void handle(QueryNode node, RangeConstraint range) {
        // Each specified bound produces its own clause, so a range with greater and less bounds
        // appends two clauses.
        if (range.isGreaterSpecified()) {
            appendRangeRestriction(node, range.getGreaterOperator(), range.getTypeUri(), range.getGreaterValue());
        }
        if (range.isLessSpecified()) {
            appendRangeRestriction(node, range.getLessOperator(),
                                   range.getTypeUri(), range.getLessValue());
        }
        
        if (range.isNotEqualsSpecified()) {
            appendRangeRestriction(node, range.getNotEqualsOperator(), range.getTypeUri(),
                                  range.getNotEqualsValue());
        }
    }

    /**
     * Non-int types compare the node's field against ids selected from the profile's value table
     * whose litval satisfies the operator; xsd:int compares the field directly with the formatted
     * value.
     */
    private void appendRangeRestriction(QueryNode node, String operator, String xsdType, Object value) {
        ValueTypeProfile profile = ProfileRegistry.profileFor(xsdType);
        
        StringBuilder clause = new StringBuilder();

        clause.append(fieldName(node));
        // xsdType must be non-null here; for example operator " > " with xsd:date yields "<field>
        // IN (SELECT v.id FROM <table> v WHERE v.litval > <formatted>) ".
        if (!xsdType.equals("http://www.w3.org/2001/XMLSchema#int")) {
            // compare against the value table through a subselect on its ids
            clause.append(" IN (SELECT v.id FROM ");
            
            clause.append(profile.getTableName());
            clause.append(" v WHERE v.litval ");
            clause.append(operator);
            // Literal formatting is delegated to the database type, so quoting and date syntax
            // follow the configured database.
            clause.append(_dbType.format(xsdType, value));
            clause.append(") ");            
        } else {
            clause.append(operator);
            clause.append(_dbType.format(xsdType, value));
        }
        
        where().append(clause);
    }
    
    @Override
    protected long getIdForValue(String xsdType, Object value) {
        ValueTypeProfile profile = ProfileRegistry.profileFor(xsdType);
        TypedLexicalValue tlv = (TypedLexicalValue) J2R.convert(value, xsdType);

        ObjectBean ob = _supplier.existingValueFor(tlv, profile);

        if (ob == null) {
            return -1;
        }

        return ob.getId().longValue();
    }

    @Override
    protected int getTypeCodeForXsdType(String xsdType) {
        // The profile registered for the xsd type supplies the numeric code written into type
        // columns.
        ValueTypeProfile profile = ProfileRegistry.profileFor(xsdType);
        return profile.getTypeCode();
    }

    @Override
    protected TypedLexicalValue getValueFromTypeAndId(String xsdType, long id) {
        ValueTypeProfile profile = ProfileRegistry.profileFor(xsdType);
        ObjectBean ob = _supplier.valueFor(Integer.valueOf(coerceToInteger(id)), profile);

        return ((TypedLexicalValue) J2R.convert(ob.toObject(), xsdType));
    }

    @Override
    protected TypedLexicalValue getValueFromCodeAndId(int code, long id) {
        // Here the profile comes from the stored type code, and the code is passed on so
        // locale-coded strings can get their language.
        ValueTypeProfile profile = ProfileRegistry.profileFor(Integer.valueOf(code));
        ObjectBean ob = _supplier.valueFor(Integer.valueOf(coerceToInteger(id)), profile);

        return toTypedLexicalValue(ob, profile, code);
    }

    /**
     * Any-literal beans already hold a TypedLexicalValue and are returned without conversion.
     */
    private TypedLexicalValue toTypedLexicalValue(ObjectBean ob, ValueTypeProfile profile, Integer typeCode) {
        if (ob instanceof ObjectLiteralAnyBean) {
            return (TypedLexicalValue) ob.toObject();
        }

        // locale-coded string values get their language; all values convert to the profile's first xsd type
        if (typeCode.intValue() >= ProfileRegistry.FIRST_LOCALE_CODE.intValue() && ob instanceof StringLiteralBean) {
            StringLiteralBean strBean = (StringLiteralBean) ob;

            strBean.setLanguage(_localeSupplier.getLocale(typeCode));
        }

        // The profile's xsd type list must have at least one entry; its first entry decides the
        // returned type.
        String target = profile.getXsdTypes()[0];
        return (TypedLexicalValue) J2R.convert(ob.toObject(), target);

    }

    @Override
    protected Number getColumnValue(Object row, int index) {
        // Rows must be SqlQuery.RowView instances whose column at the index holds a Number,
        // otherwise a ClassCastException is thrown.
        return ((Number)((SqlQuery.RowView) row).getValue(index));
    }

    private int coerceToInteger(long id) {
        // Only the upper bound is checked: 2147483647 converts unchanged, while 2147483648 throws.
        if (id > Integer.MAX_VALUE) {
            throw new IllegalStateException("Long " + id + " is too large to express as an integer.");
        }

        return (int)id;
    }
}
