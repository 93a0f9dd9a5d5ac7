// Stand-in for the application server's unit-of-work API (only what this library and Spring call).
package com.ibm.wsspi.uow;

import javax.transaction.Synchronization;

/**
 * Runs work under units of work and reports on the one active on the calling thread.
 */
public interface UOWManager {

    /** @return the status of the current unit of work (5 when there is none) */
    int getUOWStatus();

    /** @return the type of the current unit of work (0 for a local transaction) */
    int getUOWType();

    /**
     * Sets the timeout of units of work of the given type.
     *
     * @param uowType the type
     * @param timeout seconds
     */
    void setUOWTimeout(int uowType, int timeout);

    /**
     * Runs the action under a unit of work of the given type.
     *
     * @param uowType the type
     * @param join whether to join a current unit of work of that type
     * @param action the work
     * @throws UOWActionException when the action throws a checked exception
     * @throws UOWException when the unit of work fails
     */
    void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException, UOWException;

    /**
     * Registers a synchronization told of the end of the current unit of work.
     *
     * @param sync the synchronization
     */
    void registerInterposedSynchronization(Synchronization sync);

    /** Marks the current unit of work for rollback. */
    void setRollbackOnly();
}
