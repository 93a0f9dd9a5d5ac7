package com.ibm.tyto.jdbc.beans.mapper;

import com.galvofen.wsf.triples.beans.BaseBean;
import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.jdbc.core.RowMapper;

/**
 * Makes one bean per row, setting each mapped property from its column. A foreign key column
 * gives a parent bean that carries only its id.
 */
public class BeanRowMapper implements RowMapper {

    private BeanPersistenceInfo beanPersistenceInfo;

    /**
     * @param beanPersistenceInfo the mapping of the bean class to read
     */
    public void setBeanPersistenceInfo(BeanPersistenceInfo beanPersistenceInfo) {
        this.beanPersistenceInfo = beanPersistenceInfo;
    }

    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        BeanWrapper bean = new BeanWrapperImpl(beanPersistenceInfo.getBeanClass());
        for (Iterator i = beanPersistenceInfo.getBeanPropertyMappingInfo().iterator(); i.hasNext();) {
            BeanPropertyColumnInfo info = (BeanPropertyColumnInfo) i.next();
            Object value = rs.getObject(info.getColumName());
            if (!info.isForeignKey()) {
                bean.setPropertyValue(info.getFieldName(), value);
            } else if (value != null) {
                String parentField = info.getForeignKeyFieldName();
                BaseBean parent = (BaseBean) BeanUtils.instantiateClass(bean.getPropertyType(parentField));
                parent.setId(Integer.valueOf(((Number) value).intValue()));
                bean.setPropertyValue(parentField, parent);
            }
        }
        return bean.getWrappedInstance();
    }
}
