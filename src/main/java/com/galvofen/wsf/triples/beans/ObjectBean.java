package com.galvofen.wsf.triples.beans;

/**
 * A stored value that can stand as the object of a statement.
 */
public abstract class ObjectBean extends BaseBean {

   /**
    * @return the value as a Java object
    */
   public abstract Object toObject();

   /**
    * @return the peer describing this kind of value
    */
   public abstract ObjectTypePeer getObjectTypePeer();
}
