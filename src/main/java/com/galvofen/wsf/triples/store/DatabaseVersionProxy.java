package com.galvofen.wsf.triples.store;

import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Proxy wrapper for the actual TripleStore implementation that dynamically
 * selects which TripleStore to use based on the version information in the 
 * SchemaVersionInfo table.
 */
public class DatabaseVersionProxy implements MethodInterceptor {        
    protected final Log logger = TriplestoreApiGlobalization.getLog(getClass());
    
    private JdbcTemplate _jdbcTemplate;
    /**
     * The newest version comes first, and only the first row is used.
     */
    private static final String SQL = 
        "SELECT MajorVersion, MinorVersion FROM SchemaVersionInfo WHERE ComponentName = 'WPS' ORDER BY MajorVersion DESC, MinorVersion DESC";
    
    private Map<String,TripleStoreInternal> proxies = null;
    private TripleStoreInternal singleProxy = null;

    public void setProxies(Map<String,TripleStoreInternal> proxies) {
        this.proxies = proxies;
    }
    
    /**
     * At least one store is required. With exactly one, it is cached so that getTripleStore never
     * queries the database.
     */
    private void finishInitialization(){
        if (proxies == null || proxies.size() < 1){
            throw new IllegalArgumentException("No DatabaseVersionProxy TripleStores could be found");
        }
        if (proxies.size() == 1){
            singleProxy = (TripleStoreInternal) proxies.values().toArray()[0];
        }
    }

    public void setJdbcTemplate(JdbcTemplate t){
        _jdbcTemplate = t;
    }
    
    private TripleStoreInternal getTripleStore() {
        // Once singleProxy is set, every later call skips the version lookup.
        if (singleProxy != null){
            return singleProxy;
        }
        try {
            // With several stores, the schema version is read on every invocation. The map key is
            // "major.minor", and the key is null when the table has no WPS row.
            String proxyVersion = getSchemaVersionInfo();
            logger.debug("Selected proxyVersion: " + proxyVersion);
            TripleStoreInternal store = proxies.get(proxyVersion);
            if (null == store) {
                throw new IllegalStateException("No TripleStore is configured for schema version " + proxyVersion);
            }
            return store;
        }
        catch(BadSqlGrammarException sqlE){
            logger.debug("Migration information unavailable, disabling continous availability.");
            singleProxy = proxies.get("6.2");
            return singleProxy;
        }
    }
    
    private String getSchemaVersionInfo() throws BadSqlGrammarException { 
        List<Map> versions = _jdbcTemplate.queryForList(SQL);
        return findLegitimateVersion(versions);
    }

    /**
     * Takes the first (highest) major and minor version returned from the DB and
     * determines whether it is a supported version. If not, an exception is thrown.
     * 
     * @param versions
     *              the versions extracted from the DB
     * @return
     *              the legitimate version of the DB, or null if there is none
     */
    private String findLegitimateVersion(List<Map> versions) {
        String toCaller = null;
        
        Iterator iterator = versions.iterator();
        if (iterator.hasNext()){
            Map row = (Map) iterator.next();
        
            // Row keys are read in upper case. For example, MajorVersion 7 and MinorVersion 0 give
            // "7.0".
            toCaller = (row.get("MAJORVERSION")) + "." + (row.get("MINORVERSION"));
            
            // Any first row other than 6.2 or 7.0 fails the call instead of falling back to a
            // store.
            if(!toCaller.equals("6.2") && !toCaller.equals("7.0")) {
                throw new RuntimeException("Only 6.2 or 7.0 schema versions are supported. Found version " + toCaller);
            }
        }
        
        return toCaller;
    }
    
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        TripleStoreInternal tripleStore = getTripleStore();
        Method method = invocation.getMethod();
        
        //Unwrap the InvocationTargetException thrown by the reflection API
        //so that callers are not aware that reflection is being used:
        try {
            // The intercepted method is called reflectively on the store chosen for this call.
            return method.invoke(tripleStore, invocation.getArguments());
        }
        catch(InvocationTargetException e) {
            // Rethrows the underlying cause, so callers see the store's own exception.
            throw e.getCause();
        }
    }
}
