package com.galvofen.wsf.support.spring.subsystem;

/**
 * Builds a subsystem of beans and can tear it down again.
 */
public interface SubsystemBuilder {

    /**
     * Destroys the beans of the subsystem.
     */
    void destroy();
}
