package com.ibm.tyto.jdbc.beans.info;

/**
 * Maps one bean property to one column. For a foreign key, foreignKeyFieldName names the property
 * holding the parent bean, whose id is stored in the column, and fieldName names an Integer
 * property giving the column's type.
 */
public class BeanPropertyColumnInfo {

    private String fieldName;

    private String columName;

    private boolean primaryKey;

    private boolean foreignKey;

    private String foreignKeyFieldName;

    /**
     * @return the bean property
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @param fieldName the bean property
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @return the column
     */
    public String getColumName() {
        return columName;
    }

    /**
     * @param columName the column
     */
    public void setColumName(String columName) {
        this.columName = columName;
    }

    /**
     * @return whether the column is the primary key
     */
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * @param primaryKey whether the column is the primary key
     */
    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * @return whether the column holds a parent bean's id
     */
    public boolean isForeignKey() {
        return foreignKey;
    }

    /**
     * @param foreignKey whether the column holds a parent bean's id
     */
    public void setForeignKey(boolean foreignKey) {
        this.foreignKey = foreignKey;
    }

    /**
     * @return the property holding the parent bean
     */
    public String getForeignKeyFieldName() {
        return foreignKeyFieldName;
    }

    /**
     * @param foreignKeyFieldName the property holding the parent bean
     */
    public void setForeignKeyFieldName(String foreignKeyFieldName) {
        this.foreignKeyFieldName = foreignKeyFieldName;
    }
}
