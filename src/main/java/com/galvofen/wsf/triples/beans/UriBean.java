/*
 * Stores a URI as text in w_uri together with its namespace id. The INFO peer finds a stored URI
 * by its text in column uri, and it builds new unsaved beans from Strings.
 */
package com.galvofen.wsf.triples.beans;

/**
 * Bean representation of a URI (table w_uri), linked to the id of its namespace.
 */
public class UriBean extends ObjectBean {

   public static final ObjectTypePeer INFO = new ObjectTypePeer() {
      public ObjectBean createBean(Object value) {
         return new UriBean((String) value);
      }
   };
   static {
      INFO.setTableClass(UriBean.class);
      INFO.setValueHasher(ValueHasher.IDENTITY_HASHER);
   }

   private String uri;

   private Integer namespaceId;

   public UriBean() {
   }

   /**
    * Only the text is set here, so namespaceId stays null until it is set. String becomes the
    * peer's one Java type.
    */
   private UriBean(final String uri) {
      setUri(uri);
   }

   /**
    * @return the URI text
    */
   public Object toObject() {
      return getUri();
   }

   public String getUri() {
      return uri;
   }

   public void setUri(String uri) {
      this.uri = uri;
   }

   public Integer getNamespaceId() {
      return namespaceId;
   }

   public void setNamespaceId(Integer namespaceId) {
      this.namespaceId = namespaceId;
   }

   public ObjectTypePeer getObjectTypePeer() {
      return INFO;
   }
}
