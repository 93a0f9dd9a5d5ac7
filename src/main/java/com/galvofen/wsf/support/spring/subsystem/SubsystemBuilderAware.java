package com.galvofen.wsf.support.spring.subsystem;

/**
 * A bean that wants to know the builder of the subsystem it belongs to.
 */
public interface SubsystemBuilderAware {

    /**
     * Called by the builder before the bean is initialized.
     *
     * @param builder the builder of the subsystem
     */
    void setSubsystemBuilder(SubsystemBuilder builder);
}
