package com.galvofen.support.jena;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * A Jena model together with its default namespace, the URI of its "" prefix.
 */
public class WrappedModel {
    private final Model _model;

    /** Wraps a model. */
    public WrappedModel(Model model) {
        _model = model;
    }

    /** @return the URI of the "" prefix, or null when there is none */
    public String getDefaultNamespace() {
        return _model.getNsPrefixURI("");
    }

    /** @return a cursor over all statements of the model */
    public StatementCursor cursor() {
        return new StatementCursor(_model.listStatements());
    }
}
