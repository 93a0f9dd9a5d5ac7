package com.galvofen.framework.model.cleanser;

import com.galvofen.support.owl.RdfModel;

/**
 * Cleans incoming ontology content before it is stored.
 */
public interface OntologyCleanser {

    /**
     * Queues the edits that clean the model.
     *
     * @param model the parsed content
     * @return true when the model was changed
     */
    boolean cleanseOntology(RdfModel model);
}
