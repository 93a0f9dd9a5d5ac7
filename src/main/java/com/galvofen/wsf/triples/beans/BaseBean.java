package com.galvofen.wsf.triples.beans;

/**
 * Base of every persisted bean: the row id, null until the bean is stored.
 */
public abstract class BaseBean {

   private Integer id;

   public Integer getId() {
      return id;
   }

   public void setId(Integer id) {
      this.id = id;
   }
}
