/*
 * Checks which platform transaction manager the shared TxManagerStack creates for each TxModel.
 * SPRING_IN_VM gets none, JTA_SERVERSIDE gets one that runs work inside an active transaction, and
 * creating one for JTA_J2EE in this test JVM throws TransactionSystemException.
 */
package com.ibm.tyto.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class TxManagerStackTest {
    private final TxManagerStack stack = TxManagerStack.getInstance();

    @Test
    public void springInVmGetsNoPlatformManager() {
        assertNull(stack.create(TxModel.SPRING_IN_VM));
    }

    @Test
    public void serverSideRunsTheWorkInATransactionOfTheUnitOfWorkManager() {
        Object result = new TransactionTemplate(stack.create(TxModel.JTA_SERVERSIDE)).execute(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                // Returned from inside the callback, so it reports whether the manager really
                // began a transaction around the work.
                return TransactionSynchronizationManager.isActualTransactionActive();
            }
        });
        assertEquals(Boolean.TRUE, result);
    }

    @Test(expected = TransactionSystemException.class)
    public void j2eeLeavesTheLookupToJndi() {
        stack.create(TxModel.JTA_J2EE);
    }
}
