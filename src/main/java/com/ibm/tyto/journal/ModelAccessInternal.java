package com.ibm.tyto.journal;

import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.wsf.modelstore.ModelAccess;

/**
 * Model access that applies changes without governance.
 */
public interface ModelAccessInternal extends ModelAccess {

    /**
     * @param changes the changes
     * @return the new version
     */
    long applyChangesInternal(ModelChanges changes);

    /**
     * @param changes the changes
     * @param atVersion the version that must still be current
     * @return the new version
     * @throws VersionMismatchException when another version was committed since
     */
    long applyChangesInternal(ModelChanges changes, long atVersion) throws VersionMismatchException;

    /** @return true when commits on this model are governed */
    boolean isGoverned();
}
