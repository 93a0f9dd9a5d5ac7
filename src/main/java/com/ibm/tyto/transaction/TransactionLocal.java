package com.ibm.tyto.transaction;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * What a cache learns in one transaction, kept apart from what it holds for good: the value is
 * made at its first use in a transaction, handed to {@link #committed} when the transaction
 * commits and dropped when it rolls back.
 *
 * @param <T> the kind of value
 */
public abstract class TransactionLocal<T> {

    /** @return a new, empty value for a transaction */
    protected abstract T create();

    /** @param learned the value of a transaction that has committed */
    protected abstract void committed(T learned);

    /**
     * @param outside what to return outside a transaction
     * @return the current transaction's value, or outside
     */
    public T current(T outside) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            return outside;
        }
        T learned = (T) TransactionSynchronizationManager.getResource(this);
        if (null == learned) {
            final T fresh = create();
            TransactionSynchronizationManager.bindResource(this, fresh);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                public void afterCompletion(int status) {
                    TransactionSynchronizationManager.unbindResource(TransactionLocal.this);
                    if (STATUS_COMMITTED == status) {
                        committed(fresh);
                    }
                }
            });
            learned = fresh;
        }
        return learned;
    }
}
