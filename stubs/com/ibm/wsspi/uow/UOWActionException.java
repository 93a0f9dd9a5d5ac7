// Stand-in for the application server's unit-of-work API (only what this library and Spring call).
package com.ibm.wsspi.uow;

/**
 * Wraps a checked exception thrown by a {@link UOWAction}.
 */
public class UOWActionException extends Exception {

    /**
     * @param cause the checked exception the action threw
     */
    public UOWActionException(Exception cause) {
        super(cause);
    }
}
