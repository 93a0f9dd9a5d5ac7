package com.galvofen.wsf.triples.beans;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one kind of stored value: its bean class, the table and hash column it is kept and
 * found in, the Java types a bean is made from (the parameter types of the bean class's
 * one-argument constructors) and the hasher applied to them.
 */
public abstract class ObjectTypePeer {

   /** Table and hash column per bean class (simple name). */
   private static final Map<String, String[]> TABLES = new HashMap<String, String[]>();
   static {
      String[] rows = {
         "UriBean w_uri uri",
         "IntegerLiteralBean w_obj_lit_int litval",
         "LongLiteralBean w_obj_lit_long litval",
         "FloatLiteralBean w_obj_lit_float litval",
         "DoubleLiteralBean w_obj_lit_double litval",
         "StringLiteralBean w_obj_lit_string litval",
         "BooleanLiteralBean w_obj_lit_boolean litval",
         "DateLiteralBean w_obj_lit_date litval",
         "DateTimeLiteralBean w_obj_lit_datetime litval",
         "ObjectLiteralAnyBean w_obj_lit_any hash",
         "PlainLiteralBean w_obj_lit_plain hash" };
      for (String row : rows) {
         String[] cells = row.split(" ");
         TABLES.put(cells[0], new String[] { cells[1], cells[2] });
      }
   }

   private Class tableClass;

   private List<Class> javaTypes;

   private ValueHasher valueHasher;

   /**
    * @param value a value of one of the Java types
    * @return a new, unsaved bean holding the value
    */
   public abstract ObjectBean createBean(Object value);

   public Class getTableClass() {
      return tableClass;
   }

   public void setTableClass(Class tableClass) {
      this.tableClass = tableClass;
      javaTypes = new ArrayList<Class>();
      for (Constructor c : tableClass.getDeclaredConstructors()) {
         if (c.getParameterTypes().length == 1) {
            javaTypes.add(c.getParameterTypes()[0]);
         }
      }
   }

   public ValueHasher getValueHasher() {
      return valueHasher;
   }

   public void setValueHasher(ValueHasher valueHasher) {
      this.valueHasher = valueHasher;
   }

   /**
    * @return the table the values are kept in
    */
   public String getTableName() {
      return TABLES.get(tableClass.getSimpleName())[0];
   }

   /**
    * @return the column a value is found by, holding its hashed Java value
    */
   public String getHashFieldName() {
      return TABLES.get(tableClass.getSimpleName())[1];
   }

   /**
    * @return the Java types a bean is made from
    */
   public List<Class> getJavaTypes() {
      return javaTypes;
   }
}
