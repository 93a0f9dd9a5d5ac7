package com.galvofen.support.owl;

import com.galvofen.framework.model.ModelException;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.JenaException;

import java.io.InputStream;

/**
 * Parses Turtle content into an RdfModel.
 */
public class OwlLoadOperation {
    private InputStream _in;

    /** @param in the Turtle content */
    public void setInputStream(InputStream in) {
        _in = in;
    }

    /**
     * @return the parsed model
     * @throws ModelException when the content is not Turtle
     */
    public RdfModel loadRdf() {
        Model model = ModelFactory.createDefaultModel();
        try {
            model.read(_in, null, "TURTLE");
        } catch (JenaException e) {
            throw new ModelException("The content could not be parsed as Turtle.", e);
        }
        return new RdfModel(model);
    }
}
