// Stand-in for the application server's unit-of-work API (only what this library and Spring call).
package com.ibm.wsspi.uow;

/**
 * Failure of the unit of work itself.
 */
public class UOWException extends Exception {
}
