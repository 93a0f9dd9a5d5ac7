// Stand-in for the application server's unit-of-work API (only what this library and Spring call).
package com.ibm.wsspi.uow;

/**
 * Work to run under a unit of work.
 */
public interface UOWAction {

    /**
     * Runs the work.
     *
     * @throws Exception any failure of the work
     */
    void run() throws Exception;
}
