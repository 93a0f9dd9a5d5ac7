package com.ibm.tyto.jdbc.beans.info;

import java.util.List;

/**
 * How one bean class is stored: its table, the sequence its keys come from and one
 * {@link BeanPropertyColumnInfo} per stored property. Configured in the Spring file.
 */
public class BeanPersistenceInfo {

    private Class beanClass;

    private String tableName;

    private String sequenceName;

    private List beanPropertyMappingInfo;

    /**
     * @return the bean class, made for each row read
     */
    public Class getBeanClass() {
        return beanClass;
    }

    /**
     * @param beanClass the bean class
     */
    public void setBeanClass(Class beanClass) {
        this.beanClass = beanClass;
    }

    /**
     * @return the table holding the beans
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @param tableName the table holding the beans
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return the sequence (on Derby, the one-row table) the primary keys come from
     */
    public String getSequenceName() {
        return sequenceName;
    }

    /**
     * @param sequenceName the sequence the primary keys come from
     */
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    /**
     * @return the {@link BeanPropertyColumnInfo}s, in column order
     */
    public List getBeanPropertyMappingInfo() {
        return beanPropertyMappingInfo;
    }

    /**
     * @param beanPropertyMappingInfo the {@link BeanPropertyColumnInfo}s, in column order
     */
    public void setBeanPropertyMappingInfo(List beanPropertyMappingInfo) {
        this.beanPropertyMappingInfo = beanPropertyMappingInfo;
    }
}
