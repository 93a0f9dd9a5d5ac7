package com.ibm.tyto.spi;

/**
 * How the store's transactions are managed; {@link TxManagerStack} picks a transaction manager
 * for each.
 */
public enum TxModel {
    /** Spring transactions inside the VM; no platform manager is created. */
    SPRING_IN_VM,
    /** JTA through the server's unit-of-work manager, handed to Spring explicitly. */
    JTA_SERVERSIDE,
    /** JTA in a J2EE container, where Spring looks the unit-of-work manager up itself. */
    JTA_J2EE
}
