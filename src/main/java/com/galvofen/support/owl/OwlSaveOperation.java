package com.galvofen.support.owl;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a model as Turtle.
 */
public class OwlSaveOperation {
    private final Model _model;

    OwlSaveOperation(Model model) {
        _model = model;
    }

    /**
     * @return the model as Turtle
     * @throws IOException when the model cannot be written
     */
    public InputStream getResultStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _model.write(out, "TURTLE");
        return new ByteArrayInputStream(out.toByteArray());
    }
}
