package com.ibm.tyto.transaction;

import java.util.concurrent.Callable;

/**
 * Runs work in one transaction. A triple store offers it as a feature.
 */
public interface TransactionProvider {

    /**
     * Calls the callable in one transaction, which is rolled back when the callable throws.
     * Runtime exceptions reach the caller unwrapped.
     *
     * @param callable the work
     * @return what the callable returned
     * @throws Exception what the callable threw
     */
    Object doInTransaction(Callable callable) throws Exception;
}
