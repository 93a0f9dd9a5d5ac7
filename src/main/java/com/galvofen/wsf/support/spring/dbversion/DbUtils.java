package com.galvofen.wsf.support.spring.dbversion;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Database helpers.
 */
public final class DbUtils {
	private static final Map<DataSource, DatabaseTypeEnum> TYPES =
			Collections.synchronizedMap(new WeakHashMap<DataSource, DatabaseTypeEnum>());

	private DbUtils() {
	}

	/**
	 * Detects the database from the product name in the connection's metadata; the answer is kept
	 * per DataSource.
	 *
	 * @param template a template on the database
	 * @return the database type
	 * @throws IllegalStateException for a database that is not supported
	 */
	public static DatabaseTypeEnum detectDatabaseType(JdbcTemplate template) {
		DataSource ds = template.getDataSource();
		DatabaseTypeEnum type = TYPES.get(ds);
		if (null == type) {
			String product;
			try {
				product = (String) JdbcUtils.extractDatabaseMetaData(ds, "getDatabaseProductName");
			} catch (MetaDataAccessException e) {
				throw new DataAccessResourceFailureException("Cannot read the database metadata", e);
			}
			if (product.contains("Derby")) {
				type = DatabaseTypeEnum.DERBY;
			} else if (product.contains("MySQL")) {
				type = DatabaseTypeEnum.MYSQL;
			} else {
				throw new IllegalStateException("Unsupported database: " + product);
			}
			TYPES.put(ds, type);
		}
		return type;
	}
}
