/*
 * Base class for Spring JDBC DAOs whose rows map to BaseBean objects. A persistence store supplies
 * per-class persistence info, from which constructRowMapper builds a BeanRowMapper; subclasses
 * provide getRowMapper for the default query helpers. createJdbcTemplate builds a JdbcTemplate
 * that adds the schema prefix to each statement and reports its timing to SQLInstrumenter.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.instrumentation.InstrumentationToken;
import com.ibm.tyto.instrumentation.SQLInstrumenter;
import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.mapper.BeanRowMapper;
import com.ibm.tyto.jdbc.database.AbstractDatabaseAdapter;
import com.ibm.tyto.jdbc.database.SchemaName;
import com.ibm.tyto.jdbc.util.ObjectPersistenceStore;
import com.galvofen.wsf.triples.beans.BaseBean;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public abstract class BaseDAO extends JdbcDaoSupport
{
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Must be set before getPersistenceInfo or constructRowMapper are called, since both go
     * through it.
     */
    private ObjectPersistenceStore persistenceStore;

    public ObjectPersistenceStore getPersistenceStore()
    {
        return persistenceStore;
    }

    public void setPersistenceStore(ObjectPersistenceStore persistenceStore)
    {
        this.persistenceStore = persistenceStore;
    }

    /**
     * Requires the store's database to be an AbstractDatabaseAdapter; any other type fails with
     * ClassCastException.
     */
    protected BeanPersistenceInfo getPersistenceInfo(Class c) {
        return ((AbstractDatabaseAdapter)getPersistenceStore().getDatabase()).getPersistenceInfo(c);
    }

    protected List<? extends BaseBean> queryForList(String sql, Object[] params) {
        // Uses the subclass's mapper, so the result list holds whatever bean type that mapper
        // builds.
        return queryForList( sql, params, getRowMapper() );
    }

    protected List<? extends BaseBean> queryForList(String sql, Object[] params, RowMapper mapper) {
        return getJdbcTemplate().query(
                sql,
                params,
                mapper
        );
    }

    protected BaseBean loadOneOrNone(String sql, Object[] params ) {
        return loadOneOrNone(sql, params, getRowMapper());
    }
    /**
     * Returns null when no row matches; the single-row assertion is checked only with assertions
     * enabled, otherwise the first of several rows is returned.
     */
    protected BaseBean loadOneOrNone(String sql, Object[] params, RowMapper mapper) {
        List<? extends BaseBean> l = queryForList(sql, params, mapper);
        if (!l.isEmpty()) {
            assert l.size() == 1;
            return l.get(0);
        }
        return null;
    }

    protected abstract RowMapper getRowMapper();

    /**
     * Builds a new mapper on each call, bound to the persistence info of the given class.
     */
    protected RowMapper constructRowMapper(Class persistenceClass)
    {
        BeanRowMapper rowMapper = new BeanRowMapper();
        BeanPersistenceInfo beanInfo = getPersistenceInfo(persistenceClass);
        rowMapper.setBeanPersistenceInfo(beanInfo);
        return rowMapper;
    }


    protected List asList(Object ... arr) {
        // A null array stays null instead of becoming an empty list; a non-null one gives a
        // fixed-size list backed by the array.
        return arr == null ? null : Arrays.asList(arr);
    }

    // Template that prefixes the schema name and records timing for each statement
    protected JdbcTemplate createJdbcTemplate(DataSource dataSource)
    {
        // The timing key is the SQL before the schema prefix is added, so statistics group
        // statements by the text the DAO wrote.
        return new JdbcTemplate(dataSource)
        {
			final SchemaName schemaName = new SchemaName();
            
            @Override
            public List query(final String sql, final Object[] args, final RowMapper rowMapper) throws DataAccessException {
                // If the query throws, endSQLStatementTiming is never reached and that execution
                // is not recorded; the recorded time includes row mapping.
                InstrumentationToken token =  SQLInstrumenter.startSQLStatementTiming(sql);
                List result = super.query(schemaName.prepend(sql), args, rowMapper);
                SQLInstrumenter.endSQLStatementTiming(token);
                return result;
            }

            @Override
            public int update(final String sql, final Object[] args) {
                InstrumentationToken token =  SQLInstrumenter.startSQLStatementTiming(sql);
                int result = super.update(schemaName.prepend(sql), args);
                SQLInstrumenter.endSQLStatementTiming(token);
                return result;
            }


            @Override
            public int update(final String sql) {
                InstrumentationToken token =  SQLInstrumenter.startSQLStatementTiming(sql);
                // Runs as a prepared statement with no arguments, timed once here.
                int result = super.update(schemaName.prepend(sql), new Object[]{});
                SQLInstrumenter.endSQLStatementTiming(token);
                return result;
            }

            @Override
            public int queryForInt(final String sql, final Object[] args) {
                // Same start, prefix, run and end sequence as the query and update overrides.
                InstrumentationToken token =  SQLInstrumenter.startSQLStatementTiming(sql);
                int result = super.queryForInt(schemaName.prepend(sql), args);
                SQLInstrumenter.endSQLStatementTiming(token);
                return result;
            }
        };
    }
}
