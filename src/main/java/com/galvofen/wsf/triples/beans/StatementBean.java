package com.galvofen.wsf.triples.beans;

/**
 * One row of w_statement: the ids of subject, predicate and object, the object's type code, the
 * partition and the versions [versionFrom, versionTo) the statement is active in. Equal beans
 * state the same triple in the same partition.
 */
public class StatementBean extends BaseBean {

   /** versionTo of a statement that is still active. */
   public static final int FOR_EVER = Integer.MAX_VALUE;

   private Integer subjectId;
   private Integer predicateId;
   private Integer objectId;
   private Integer objectType;
   private Integer partitionId;
   private Integer versionFrom;
   private Integer versionTo;

   /**
    * @return whether subject, predicate, object and type code are all set
    */
   public boolean isCompleteArc() {
      return subjectId != null && predicateId != null && objectId != null && objectType != null;
   }

   public void setVersionFromAndTo(Integer from, Integer to) {
      versionFrom = from;
      versionTo = to;
   }

   public Integer getSubjectId() {
      return subjectId;
   }

   public void setSubjectId(Integer subjectId) {
      this.subjectId = subjectId;
   }

   public Integer getPredicateId() {
      return predicateId;
   }

   public void setPredicateId(Integer predicateId) {
      this.predicateId = predicateId;
   }

   public Integer getObjectId() {
      return objectId;
   }

   public void setObjectId(Integer objectId) {
      this.objectId = objectId;
   }

   public Integer getObjectType() {
      return objectType;
   }

   public void setObjectType(Integer objectType) {
      this.objectType = objectType;
   }

   public Integer getPartitionId() {
      return partitionId;
   }

   public void setPartitionId(Integer partitionId) {
      this.partitionId = partitionId;
   }

   public Integer getVersionFrom() {
      return versionFrom;
   }

   public void setVersionFrom(Integer versionFrom) {
      this.versionFrom = versionFrom;
   }

   public Integer getVersionTo() {
      return versionTo;
   }

   public void setVersionTo(Integer versionTo) {
      this.versionTo = versionTo;
   }

   private Object[] key() {
      return new Object[] { subjectId, predicateId, objectId, objectType, partitionId };
   }

   public boolean equals(Object obj) {
      return obj instanceof StatementBean && java.util.Arrays.equals(key(), ((StatementBean) obj).key());
   }

   public int hashCode() {
      return java.util.Arrays.hashCode(key());
   }

   public String toString() {
      return "StatementBean(" + subjectId + ", " + predicateId + ", " + objectId + " [" + objectType + "], partition "
            + partitionId + ", versions " + versionFrom + "-" + versionTo + ")";
   }
}
