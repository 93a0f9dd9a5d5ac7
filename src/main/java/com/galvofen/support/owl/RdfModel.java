package com.galvofen.support.owl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RDF model whose edits are queued and then committed together.
 */
public class RdfModel {
    private final Model _model;
    private final List<Statement> _adds = new ArrayList<Statement>();
    private final List<Statement> _removes = new ArrayList<Statement>();

    RdfModel(Model model) {
        _model = model;
    }

    /** @return the model, to read (edit it through the queue) */
    public Model getModel() {
        return _model;
    }

    /** @param statement a statement to add on commit */
    public void queueAdd(Statement statement) {
        _adds.add(statement);
    }

    /** @param statement a statement to remove on commit */
    public void queueRemove(Statement statement) {
        _removes.add(statement);
    }

    /** Applies the queued removals, then the queued additions, and empties the queue. */
    public void commitQueued() {
        _model.remove(_removes);
        _model.add(_adds);
        _removes.clear();
        _adds.clear();
    }

    /** @return an operation that writes the model as Turtle */
    public OwlSaveOperation saveOperation() {
        return new OwlSaveOperation(_model);
    }
}
