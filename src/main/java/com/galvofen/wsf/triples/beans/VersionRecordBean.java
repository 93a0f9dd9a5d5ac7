package com.galvofen.wsf.triples.beans;

import com.galvofen.framework.triples.VersionInfo;

import java.util.Date;

/**
 * One row of w_version: a version of a partition, who made it and when, and the schema revision
 * it belongs to (with the schema namespace when it revised the schema). The id is the version
 * number.
 */
public class VersionRecordBean extends BaseBean implements VersionInfo {

   private String submitter;
   private String submissionId;
   private String changeListId;
   private Date changeTime;
   private Integer schemaRevision;
   private NamespaceBean schemaNs;

   /**
    * @return the id, 0 when not set
    */
   public long getVersionNumber() {
      return (getId() == null) ? 0 : getId().longValue();
   }

   public Date getCommitTime() {
      return changeTime;
   }

   public String getSchemaNamespace() {
      return (schemaNs == null) ? null : schemaNs.getNamespace();
   }

   public String getSubmitter() {
      return submitter;
   }

   public void setSubmitter(String submitter) {
      this.submitter = submitter;
   }

   public String getSubmissionId() {
      return submissionId;
   }

   public void setSubmissionId(String submissionId) {
      this.submissionId = submissionId;
   }

   public String getChangeListId() {
      return changeListId;
   }

   public void setChangeListId(String changeListId) {
      this.changeListId = changeListId;
   }

   public Date getChangeTime() {
      return changeTime;
   }

   public void setChangeTime(Date changeTime) {
      this.changeTime = changeTime;
   }

   public Integer getSchemaRevision() {
      return schemaRevision;
   }

   public void setSchemaRevision(Integer schemaRevision) {
      this.schemaRevision = schemaRevision;
   }

   public NamespaceBean getSchemaNs() {
      return schemaNs;
   }

   public void setSchemaNs(NamespaceBean schemaNs) {
      this.schemaNs = schemaNs;
   }
}
