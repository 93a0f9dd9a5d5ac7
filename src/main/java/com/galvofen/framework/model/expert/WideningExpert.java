package com.galvofen.framework.model.expert;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.impl.MetadataRegistryLookup;
import com.ibm.tyto.query.model.ExactConstraint;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.QueryTransform;
import com.ibm.tyto.query.model.TripleQuery;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A query transform that widens a URI node of an arc from one class or property to it and the
 * classes or properties the schema at the arc's version relates to it.
 */
public abstract class WideningExpert implements QueryTransform {
    private static final String XSD_ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

    private final MetadataRegistryLookup _lookup;

    /** @param lookup where the schema of each version is found */
    protected WideningExpert(MetadataRegistryLookup lookup) {
        _lookup = lookup;
    }

    /**
     * @param arc an arc of a query
     * @return the node of the arc to widen, or null when the arc is not one for this expert
     */
    protected abstract QueryNode nodeToWiden(QueryArc arc);

    /**
     * @param registry the schema at the arc's version
     * @param value the URI the node stands for
     * @return the URIs the node may stand for as well
     */
    protected abstract Set<URI> widen(MetadataRegistry registry, URI value);

    /**
     * @param node a node
     * @param uri a URI
     * @return true when the node stands for exactly that URI
     */
    protected static boolean isExactly(QueryNode node, String uri) {
        return node.getConstraint() instanceof ExactConstraint
                && uri.equals(String.valueOf(((ExactConstraint) node.getConstraint()).getValue()));
    }

    /**
     * Replaces each exact URI node to widen by the set of it and its widening, by the schema at
     * the version the arc is effective at (the current one for an arc with no such bound).
     */
    public void transform(TripleQuery query) {
        for (QueryArc arc : query.arcs()) {
            QueryNode node = nodeToWiden(arc);
            if (null != node && node.getConstraint() instanceof ExactConstraint && XSD_ANY_URI.equals(node.getTypeUri())) {
                MetadataRegistry registry = _lookup.getMetadataRegistry(arc.getStartConstraint().isLessSpecified()
                        ? ((Number) arc.getStartConstraint().getLessValue()).longValue() : -1);
                String value = String.valueOf(((ExactConstraint) node.getConstraint()).getValue());
                Set<String> values = new LinkedHashSet<String>();
                values.add(value);
                for (URI uri : widen(registry, URI.create(value))) {
                    values.add(uri.toString());
                }
                if (values.size() > 1) {
                    node.setConstraint(new OneOfConstraint(XSD_ANY_URI, values.toArray()));
                }
            }
        }
    }
}
