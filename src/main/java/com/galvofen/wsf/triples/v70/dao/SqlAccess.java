/*
 * Runs SQL through a Spring JdbcTemplate. Queries feed each row to the query's own transformRow,
 * and DDL runs with already-exists errors suppressed. A query without parameters first has its
 * integer literals lifted out into bound '?' parameters. Rows are read through a RowView over the
 * live ResultSet, and its SQL errors travel as an unchecked wrapper that the extractor unwraps.
 * setJdbcTemplate must be called before anything runs.
 */
package com.galvofen.wsf.triples.v70.dao;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.wsf.triples.dao.ISqlAccess;
import com.galvofen.wsf.triples.dao.SqlQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.StatementCallback;

/**
 * Standard implementation of ISqlAccess
 * 
 */
public class SqlAccess implements ISqlAccess {
    /**
     * Grammar errors whose message contains this text are treated as an existing object and
     * ignored.
     */
    private static final String ALREADY_EXISTS = "already exists in database";
    private JdbcTemplate _template;
    private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();
    private final Log logger = TriplestoreApiGlobalization.getLog(getClass());

    public List executeQuery(final SqlQuery query) {
        final List results = new ArrayList();
        String sql = query.getSql();
        Object[] params = query.getParams();
        // A query that supplies its own params is sent exactly as given.
        if (params.length == 0) {
            List<Integer> paramList = new ArrayList<Integer>();
            sql = extractParams(sql, paramList);
            params = paramList.toArray();
        }
        // Rows collect into results through the closure, so the extractor itself returns null.
        ResultSetExtractor extractor = new ResultSetExtractor() {
            public Object extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                ResultSetAsRowView view = new ResultSetAsRowView(rs);
                try {
                    while (rs.next()) {
                        results.add(query.transformRow(view));
                    }
                } catch (CouldNotExtractValue cnev) {
                    // Rethrowing the original SQLException lets JdbcTemplate translate it like any
                    // other JDBC error.
                    throw cnev.unwrap();
                }
                return null; // nothing to be done
            }
        };
        getTemplate().query(sql, params, extractor);
        return results;
    }

    /**
     * Replaces integer literals in the query with '?' placeholders
     * and collects their values
     * 
     * @param sql
     * @param paramList receives the extracted values
     * @return the rewritten query
     */
    private static String extractParams(String sql, List<Integer> paramList) {
        // Delimiters come back as tokens, so the text is rebuilt unchanged apart from the replaced
        // numbers. Example: "WHERE a=5 AND b IN (7,x1)" becomes "WHERE a=? AND b IN (?,x1)" with
        // params [5, 7].
        StringTokenizer st = new StringTokenizer(sql, "(), <>=", true);
        StringBuilder result = new StringBuilder();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            Integer value = toInteger(token);
            if (null == value) {
                result.append(token);
            } else {
                result.append('?');
                paramList.add(value);
            }

        }
        return result.toString();
    }

    /**
     * Tokens that do not start with a digit, such as t1 or -3, yield null and stay in the text.
     * Digit-led tokens that fail to parse, such as 5a or a value beyond Integer range, also stay
     * as written.
     */
    private static Integer toInteger(String str) {
        if (null == str || str.length() == 0) {
            return null;
        }
        char first = str.charAt(0);
        if (!Character.isDigit(first)) {
            return null;
        }
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public void executeDdl(final String ddlStatement) {
        try {
            StatementCallback callback = new StatementCallback() {
                public Object doInStatement(Statement stmt)
                        throws SQLException, DataAccessException {

                    return new Integer(stmt.executeUpdate(ddlStatement));
                }
            };
            getTemplate().execute(callback);
        } catch (BadSqlGrammarException bsge) {
            // Other grammar errors are logged as fatal but not rethrown, so the caller carries on.
            if (!(bsge.getMessage().contains(ALREADY_EXISTS))) {
                MLMessage msg = TLNS.getMLMessage("jdbc.index.creation-error");
                logger.fatal(msg, bsge);
            }
        } catch (DataIntegrityViolationException dive) {
            // Derby reports an existing table this way ("Table/View 'W_URI' already exists in
            // Schema 'APP'."); that is ignored too. Other integrity violations propagate.
            if (!(dive.getMessage().contains("already exists in Schema"))) {
                throw dive;
            }
        }
    }

    public void setJdbcTemplate(JdbcTemplate template) {
        _template = template;
    }

    /**
     * Returns null until setJdbcTemplate has been called.
     */
    public final JdbcTemplate getTemplate() {
        return _template;
    }

    private static class ResultSetAsRowView implements SqlQuery.RowView {
        private final ResultSet _result;

        ResultSetAsRowView(ResultSet result) {
            _result = result;
        }

        public Object getValue(int columnNum) {
            try {
                // RowView columns count from zero and JDBC columns from one, so getValue(0) reads
                // column 1.
                return _result.getObject(columnNum + 1);
            } catch (SQLException sqle) {
                throw new CouldNotExtractValue(sqle);
            }
        }
    }

    /**
     * Carries a SQLException unchecked, because getValue cannot declare it; executeQuery's
     * extractor catches and unwraps it.
     */
    @SuppressWarnings("serial")
    private static class CouldNotExtractValue extends RuntimeException {
        CouldNotExtractValue(SQLException cause) {
            super(cause);
        }

        SQLException unwrap() {
            return (SQLException) getCause();
        }
    }
}
