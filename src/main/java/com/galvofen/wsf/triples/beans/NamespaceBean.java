package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a namespace (table w_namespace).
 */
public class NamespaceBean extends BaseBean {

   private String namespace;

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }
}
