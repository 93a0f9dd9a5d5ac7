/*
 * Turns a subset request into a triple query, renders it as SQL for the detected database and
 * partition, and runs it through the SQL access object, turning each row into a list of typed
 * lexical values. A request carries either RDQL text, which is parsed with the registered
 * transforms, or a ready triple query to which those transforms are applied. The
 * SubsetSpecification path turns unknown-value and empty-subset failures into a logged empty list.
 * The TripleQuery path follows the query's nextQuery chain and merges all rows into one
 * insertion-ordered set. The setters must supply the SQL access and the value, partition and
 * locale suppliers before any find call, because runSql hands all four on.
 */
package com.galvofen.wsf.triples.v70.store;

import com.ibm.tyto.locale.LocaleSupplier;
import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.RdqlToTripleQuery;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.dao.ISqlAccess;
import com.galvofen.wsf.triples.dao.SqlQuery;
import com.galvofen.wsf.triples.query.EmptySubsetException;
import com.galvofen.wsf.triples.query.UnknownValueException;
import com.galvofen.wsf.triples.store.IQueryBridge;
import com.galvofen.wsf.triples.v70.query.CustomToSql;
import com.galvofen.wsf.triples.v70.values.ValueSupplier;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple implementation of IQueryBridge
 */
public final class QueryBridge implements IQueryBridge {

    private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();

    private static final Log QUERY_LOG = LogFactory.getLog("com.ibm.tyto.logging.query");

    private static final Log LOG = TriplestoreApiGlobalization.getLog(QueryBridge.class);

    private static final Object[] NO_PARAMS = new Object[0];

    /**
     * Both query paths share this parser, so a transform registered here changes RDQL parsing and
     * ready-made triple queries alike.
     */
    private final RdqlToTripleQuery _rdqlToInternal = new RdqlToTripleQuery();

    private ISqlAccess _sqlAccess;
    private ValueSupplier _supplier;
    /**
     * Only looked up here, never written, so an unknown partition URI yields no rows instead of
     * creating a new value.
     */
    private ValueSupplier _partitionSupplier;
    private LocaleSupplier _localeSupplier;

    public void registerTransform(final QueryTransform transform) {
        _rdqlToInternal.registerTransform(transform);
    }


    /**
     * extractTripleQuery runs outside the try, so parse errors and the missing-query
     * IllegalArgumentException reach the caller; only failures raised while generating or running
     * the SQL become an empty list.
     */
    public List find(final long concreteVersion, final SubsetSpecification spec) {
        final TripleQuery tripleQuery = extractTripleQuery(concreteVersion, spec);
        try {
            LOG.debug(tripleQuery);
            return runSql(tripleQuery, spec.getPartition());
        } catch (final UnknownValueException uvx) {
            return handleUnknownValue(uvx);
        } catch (final EmptySubsetException esx) {
            return handleEmptySubset(esx);
        }
    }

    public TripleResultSet find(final TripleQuery query, final CUri partition) {
        TripleQuery nextQuery = query;
        // Rows are lists, so the set compares them by their elements and keeps the first-seen
        // order; if the first query returns rows a, b and the next returns b, c, the result is a,
        // b, c.
        final Set<List<TypedLexicalValue>> resultSet = new LinkedHashSet<List<TypedLexicalValue>>();
        do {
            final List<List<TypedLexicalValue>> rows = runSql(nextQuery, partition);
            for (int i = 0; i < rows.size(); i++) {
                final List<TypedLexicalValue> row = rows.get(i);
                resultSet.add(row);
            }
            // A null next query ends the chain; unlike the other find, exceptions from runSql are
            // not caught here.
            nextQuery = nextQuery.nextQuery();
        } while (nextQuery != null);
        return new TripleResultSet(resultSet);

    }

    private TripleQuery extractTripleQuery(final long concreteVersion, final SubsetSpecification spec) {
        TripleQuery tripleQuery;
        final String rdqlQuery = spec.getRdqlQuery();
        // RDQL text takes priority: when a spec carries both RDQL and a triple query, the triple
        // query is ignored.
        if (rdqlQuery != null) {
            final Map params = spec.getParams();
            // The guard skips building the message when query debug logging is off.
            if (QUERY_LOG.isDebugEnabled()) {
                final StringBuffer msg = new StringBuffer();
                msg.append("Looking in version ").append(concreteVersion);
                msg.append(" for ").append(rdqlQuery);
                msg.append(" with parameters ").append(params);
                QUERY_LOG.debug(msg);
            }
            tripleQuery = _rdqlToInternal.parse(concreteVersion, rdqlQuery, params);
        } else if (spec.getTripleQuery() != null) {
            tripleQuery = spec.getTripleQuery();
            _rdqlToInternal.applyTransforms(tripleQuery);
        } else {
            final String msg = TLNS.getMLMessage("api.store.subset-spec-with-no-query-error").toString();
            throw new IllegalArgumentException(msg);
        }
        return tripleQuery;
    }


    private List<List<TypedLexicalValue>> runSql(final TripleQuery tripleQuery, final CUri partition) {
        final DatabaseTypeEnum dbType = DbUtils.detectDatabaseType(_sqlAccess.getTemplate());
        final Integer partitionId = _partitionSupplier.existingIdFor(partition);
        // A partition with no stored id cannot hold statements, so the database is not queried at
        // all.
        if (partitionId == null) {
            return Collections.<List<TypedLexicalValue>> emptyList();
        }
        // A new instance is built per call because it carries the database type and partition id;
        // the same instance must both generate the SQL and decode its rows, so the two stay
        // paired.
        final CustomToSql toSql = new CustomToSql(_supplier, _localeSupplier, dbType, partitionId);
        final String sql = optimizationHack(toSql.generateSql(tripleQuery), dbType);
        QUERY_LOG.debug(sql);

        // All values are already written into the SQL text, so the query binds no parameters.
        return _sqlAccess.executeQuery(new SqlQuery() {
            public String getSql() {
                return sql;
            }

            public Object transformRow(final RowView row) {
                return toSql.resultAsTypedValues(row);
            }

            public Object[] getParams() {
                return NO_PARAMS;
            }
        });
    }

    /**
     * On Derby, rewrites one specific "NOT IN" subquery form into an equivalent
     * LEFT OUTER JOIN form, copying the matched values into the placeholders.
     * Any other SQL is returned unchanged.
     */
    private String optimizationHack(final String originalSql, final DatabaseTypeEnum dbType) {
        if (dbType != DatabaseTypeEnum.DERBY) {
            return originalSql;
        }
        // Must match the whole generated string exactly, spacing included, so any change to the
        // SQL generator's output silently turns this rewrite off. It captures 14 groups in order:
        // predicate id, six object ids, inner partition, object type code, outer partition, first
        // version column suffix, lower bound, second version column suffix, upper bound. Escaped
        // parentheses are literal text; unescaped ones are groups.
        final String slowSqlForm = "SELECT DISTINCT A0.obj_typ_cd, A0.subj_id, A0.obj_typ_cd, A0.pred_id, A0.obj_typ_cd, A0.obj_id FROM w_statement A0 WHERE A0.subj_id NOT IN \\(SELECT DISTINCT A0.subj_id FROM w_statement A0 WHERE A0.pred_id = ([0-9]+) AND A0.obj_id IN \\(([0-9]+), ([0-9]+), ([0-9]+), ([0-9]+), ([0-9]+), ([0-9]+)\\) AND A0.partition_id = ([0-9]+) AND A0.obj_typ_cd = ([0-9]+)\\) AND A0.partition_id = ([0-9]+) AND A0.version_([a-z]+) >= ([0-9]+) AND A0.version_([a-z]+) <= ([0-9]+)";
        // Holds exactly 14 "--" placeholders, in the same order as the captured groups.
        final String fastSqlForm = "SELECT DISTINCT A0.obj_typ_cd, A0.subj_id, A0.obj_typ_cd, A0.pred_id, A0.obj_typ_cd, A0.obj_id FROM w_statement A0 LEFT OUTER JOIN (SELECT DISTINCT subj_id FROM w_statement WHERE pred_id = -- AND obj_id IN (--, --, --, --, --, --) AND partition_id = -- AND obj_typ_cd = --) A1 ON A0.subj_id = A1.subj_id WHERE A1.subj_id IS null AND A0.partition_id = -- AND A0.version_-- >= -- AND A0.version_-- <= --";

        // The pattern is compiled again on every Derby query.
        final Pattern p = Pattern.compile(slowSqlForm);
        final Matcher m = p.matcher(originalSql);
        if (!m.matches()) {
            return originalSql;
        }

        String transformed = fastSqlForm;
        for (int i=1; i<=m.groupCount(); i++) {
            // Fills the placeholders left to right; for example, group 1 holding 42 turns "pred_id
            // = --" into "pred_id = 42". The replacement text is safe to pass raw because the
            // groups hold only digits or lowercase letters, never $ or backslash.
            transformed = transformed.replaceFirst("--", m.group(i));
        }
        // Checked only when assertions are enabled; it confirms that the group count matched the
        // placeholder count.
        assert transformed.indexOf("--") == -1;
        return transformed;
    }

    private List handleUnknownValue(final UnknownValueException uvx) {
        // An unknown predicate is logged as a warning with its value; any other role is logged at
        // info level together with the exception.
        if ("predicate".equals(uvx.getRole())) {
            // for bad predicate, we give a nicer message than the default
            final MLMessage mlMsg = TLNS.getMLMessage("api.store.no-results-for-unknown-predicate");
            mlMsg.addArgument(uvx.getValue());
            LOG.warn(mlMsg);
        } else {
            final String msg = TLNS.getMLMessage("api.store.no-results-for-null-value-index-in-query").toString();
            LOG.info(msg, uvx);
        }
        // The shared immutable empty list is returned, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    private List handleEmptySubset(final EmptySubsetException esx) {
        // The exception's message becomes the argument of the logged message.
        final MLMessage mlMsg = TLNS.getMLMessage("api.store.no-results-for-query");
        mlMsg.addArgument(esx.getMessage());
        LOG.info(mlMsg);
        return Collections.EMPTY_LIST;
    }


    public void setSqlAccess(final ISqlAccess sqlAccess) {
        _sqlAccess = sqlAccess;
    }

    public void setObjectSupplier(final ValueSupplier supplier) {
        _supplier = supplier;
    }

    public void setPartitionSupplier(final ValueSupplier supplier) {
        _partitionSupplier = supplier;
    }

    public void setLocaleSupplier(final LocaleSupplier supplier) {
        _localeSupplier = supplier;
    }

}
