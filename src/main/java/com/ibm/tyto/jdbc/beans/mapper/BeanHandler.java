package com.ibm.tyto.jdbc.beans.mapper;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Reads and writes bean properties by name.
 */
public final class BeanHandler {

    private BeanHandler() {
    }

    /**
     * Sets an int (Integer) property.
     *
     * @param bean the bean
     * @param name the property
     * @param value the value
     */
    public static void setSimpleProperty(Object bean, String name, int value) {
        new BeanWrapperImpl(bean).setPropertyValue(name, Integer.valueOf(value));
    }

    /**
     * @param bean the bean
     * @param name the property
     * @return the declared type of the property
     */
    public static Class getPropertyType(Object bean, String name) {
        return new BeanWrapperImpl(bean).getPropertyType(name);
    }

    /**
     * @param bean the bean
     * @param name the property
     * @return the value of the property
     */
    public static Object getSimpleProperty(Object bean, String name) {
        return new BeanWrapperImpl(bean).getPropertyValue(name);
    }
}
