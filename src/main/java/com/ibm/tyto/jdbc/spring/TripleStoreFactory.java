/*
 * Builds TripleStore instances from a Spring bean configuration on the classpath. It returns the
 * bean named supplied.dbVersionProxy, loaded with the class loader that Privileged gives for
 * TripleStore. Callers supply a data source and, optionally, a transaction manager; each is
 * registered as a singleton under the bean name the configuration uses for it.
 */
package com.ibm.tyto.jdbc.spring;

import com.ibm.tyto.spi.AbstractTripleStoreFactory;
import com.ibm.ws.fabric.support.security.Privileged;
import com.galvofen.framework.triples.TripleStore;

import javax.sql.DataSource;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring-based factory for creating TripleStore instances.
 *
 */
public class TripleStoreFactory extends AbstractTripleStoreFactory<TripleStore> {

    private static final String CONFIG_FILE = "classpath:/com/ibm/tyto/jdbc/spring/jdbc-wsf-storage.beans.xml";
    private static final String BEAN_NAME_TRIPLESTORE = "supplied.dbVersionProxy";
    private static final String BEAN_NAME_DATASOURCE = "supplied.dataSource";
    private static final String BEAN_NAME_TX_MANAGER = "replaceable.transactionManager";
    private static final String BEAN_NAME_CREATE_INDEXES = "replaceable.createIndexes";

    public TripleStoreFactory() {
        super(CONFIG_FILE, BEAN_NAME_TRIPLESTORE, TripleStore.class, Privileged
                .getClassLoader(TripleStore.class));
    }

    @Override
    public final void setDataSource(final DataSource dataSource) {
        registerSingleton(BEAN_NAME_DATASOURCE, dataSource);
    }
    
    @Override
    public synchronized void setTransactionManager(
            final PlatformTransactionManager txManager) {
        // A null manager registers nothing, so that bean name is left to the configuration.
        if (null != txManager) {
            registerSingleton(BEAN_NAME_TX_MANAGER, txManager);
        }
    }
}
