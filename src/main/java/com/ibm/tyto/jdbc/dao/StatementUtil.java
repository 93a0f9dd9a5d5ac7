/*
 * Builds the WHERE-clause text and bind values for a statement lookup from a ListStatementPattern,
 * and holds two fixed schema-statement queries. toStatementSql runs the subject, predicate and
 * version appenders in that order. Each appender writes its conditions into one shared
 * StringBuilder and its bind values into one shared list, so the values stay in placeholder order.
 * Each condition is joined with " and ", which is added only after earlier text, and the result is
 * wrapped in a QueryVariants.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.query.QueryVariants;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.dao.ListStatementPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** SQL utility methods */
final class StatementUtil {

    /**
     * Selects every statement whose subject carries a predicate (first bind) pointing, as
     * obj_typ_cd 1, at a URI equal to a namespace used as some version's schema_ns_id. The binds
     * run predicate id, then partition, version, version for p, then the same three for s.
     */
    protected static final String FIND_ALL_SCHEMA_STATEMENTS =
        "SELECT s.* FROM w_statement s, w_statement p, " +
        "(select u.id  from     w_uri u,    w_namespace ns, " +
        "   (select distinct schema_ns_id " +
        "     from w_version) v " +
        "    where " +
        "    u.namespace_id=v.schema_ns_id and " +
        "    u.uri=ns.namespace ) uri " +
        "WHERE s.subj_id = p.subj_id and p.pred_id = ? and p.obj_id = uri.id and p.obj_typ_cd = 1 and " +
        "p.partition_id = ? and p.version_from <= ? and p.version_to > ? and " +
        "s.partition_id = ? and s.version_from <= ? and s.version_to > ?";


    /**
     * Selects statements created or ended in a version that has a schema namespace and a
     * schema_rev in the range (lower, upper]. The binds are lower rev, upper rev, version
     * partition and statement partition.
     */
    public static final String FIND_ALL_SCHEMA_STATEMENTS_CHANGES = "SELECT s.* FROM w_statement s, " +
                                                             "(SELECT id FROM w_version WHERE schema_ns_id IS NOT NULL and " +
                                                             "schema_rev > ? and schema_rev <= ? and partition_id = ?) v " +
                                                             "WHERE (s.version_from = v.id or  s.version_to = v.id) and  s.partition_id = ?";

    private StatementUtil() {
        // prevent instantiation
    }

    /**
     * For example, a namespace, subjects a and b, and version 7 give two subj_id IN clauses, a
     * version clause and values [ns, a, b, 7, 7]. An all-null pattern gives empty text and no
     * values.
     */
    static QueryVariants toStatementSql(final ListStatementPattern pattern) {
        StringBuilder fullQuery = new StringBuilder();
        List values = new ArrayList();
        appendSubjectConstraints(pattern, fullQuery, values);
        appendPredicateConstraints(pattern, fullQuery, values);
        appendVersionConstraints(pattern, fullQuery, values);
        return new QueryVariants(fullQuery.toString(), values);
    }

    private static void appendSubjectConstraints(final ListStatementPattern pattern,
                                                 final StringBuilder fullQuery,
                                                 final List values) {
        // Each entry becomes its own subj_id IN clause joined by and, so a subject must satisfy
        // both the namespace and the URI set.
        final List subQuery = new ArrayList();
        if (null != pattern.getSubjectNs()) {
            // We have a URI which matches a namespace. (Find it.)
            subQuery.add(
                "select x.id from w_uri x, w_namespace y where x.namespace_id=y.id and y.namespace=?");
            values.add(pattern.getSubjectNs().toString());
        }
        if (null != pattern.getSubjectUris()) {
            final Collection<CUri> subjectUris = pattern.getSubjectUris();
            // We have an IN like condition that matches a set of URIs.
            StringBuilder subjectBuffer = new StringBuilder();
            boolean first = true;
            for (final CUri subject : subjectUris) {
                // The first placeholder has no comma, so two URIs yield "?, ?", with one value
                // added per placeholder.
                subjectBuffer.append(first ? "?" : ", ?");
                values.add(subject.toString());
                first = false;
            }
            subQuery.add("select id from w_uri where uri IN ( " + subjectBuffer + " )");
        }

        StringBuilder buff = new StringBuilder();
        for (int index = 0; index < subQuery.size(); index ++) {
            // No leading connector is needed because subject clauses are always written first.
            if (index > 0)
                buff.append(" and ");
            buff.append(" subj_id IN (");
            buff.append(subQuery.get(index));
            buff.append(")");
        }
        fullQuery.append(buff);
    }

    private static void appendPredicateConstraints(final ListStatementPattern pattern,
                                                   final StringBuilder fullQuery,
                                                   final List values) {
        if (null != pattern.getPredicateUris()) {
            final Collection<CUri> predicateUris = pattern.getPredicateUris();
            StringBuilder predicateBuffer = new StringBuilder();
            boolean first = true;
            for (final CUri predicate : predicateUris) {
                predicateBuffer.append(first ? "?" : ", ?");
                values.add(predicate.toString());
                first = false;
            }
            final String predQuery = "select id from w_uri where uri IN ( " + predicateBuffer + " )";
            // Joins with and only if subject clauses were already written.
            if (0 < fullQuery.length())
                fullQuery.append(" and ");
            fullQuery.append(" pred_id IN (");
            fullQuery.append(predQuery);
            fullQuery.append(")");
        }
    }

    private static void appendVersionConstraints(final ListStatementPattern pattern,
                                                 final StringBuilder query,
                                                 final List values) {
        if (null != pattern.getVersion()) {
            if (query.length() > 0)
                query.append(" and ");
            // Matches a statement live at version v, that is version_from <= v < version_to.
            query.append(" version_from <= ? and version_to > ?");
            // Added twice, once for each of the two placeholders above.
            values.add(pattern.getVersion());
            values.add(pattern.getVersion());
        }
    }
}
