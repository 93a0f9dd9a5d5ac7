package com.galvofen.wsf.triples.beans;

/**
 * Base of the string-valued literal beans: the text (column litval) and a lookup hash.
 */
public abstract class StringLiteralBeanBase extends ObjectLiteralBean {

   private String small;

   private String hash;

   public String getSmall() {
      return small;
   }

   public void setSmall(String small) {
      this.small = small;
   }

   /** Same as getSmall. */
   public String getValue() {
      return small;
   }

   /** Same as setSmall. */
   public void setValue(String value) {
      this.small = value;
   }

   public String getHash() {
      return hash;
   }

   public void setHash(String hash) {
      this.hash = hash;
   }
}
