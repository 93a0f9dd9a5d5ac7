package com.ibm.tyto.query.model;

import com.ibm.ws.fabric.triples.mappers.StorageJavaToRdf;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the RDQL subset <code>SELECT ?a, ?b WHERE (s p o), (s p o)</code> into a
 * {@link TripleQuery}. Terms are <code>?variables</code>, <code>&lt;uris&gt;</code>, quoted
 * literals (optionally typed with <code>^^&lt;type&gt;</code>; untyped ones match as xsd:string)
 * and parameters <code>?_N</code>, bound from the parameter map under "_N" (or "?_N"); an
 * unbound parameter is a plain variable.
 */
public class RdqlToTripleQuery {
    private static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";
    private static final String XSD_ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";

    private static final Pattern QUERY = Pattern.compile("(?is)\\s*select\\s+(.*?)\\s+where\\s+(.*?)\\s*");
    /** Groups: 1 variable, 2 parameter number, 3 uri, 5 literal, 6 literal type, 7 punctuation. */
    private static final Pattern TERM = Pattern.compile(
            "\\G\\s*(?:(\\?(?:_(\\d+)\\b)?[\\w\\-]*)|<([^>]*)>|([\"'])(.*?)\\4(?:\\^\\^<([^>]*)>)?|([(),]))\\s*");

    private final List<QueryTransform> _transforms = new CopyOnWriteArrayList<QueryTransform>();

    /**
     * Adds a transform that {@link #applyTransforms(TripleQuery)} runs, after those added before.
     */
    public void registerTransform(QueryTransform transform) {
        _transforms.add(transform);
    }

    /**
     * Runs the registered transforms on the query, in place.
     */
    public void applyTransforms(TripleQuery query) {
        for (QueryTransform transform : _transforms) {
            transform.transform(query);
        }
    }

    /**
     * Parses the RDQL into a query whose arcs are effective at the version, then applies the
     * registered transforms.
     *
     * @param version the version the statements must be active at
     * @param rdql the query text
     * @param params parameter values by "_N" key; may be null
     * @return the query
     * @throws IllegalArgumentException for text outside the supported subset
     */
    public TripleQuery parse(long version, String rdql, Map params) {
        Matcher m = QUERY.matcher(rdql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a supported RDQL query: " + rdql);
        }
        TripleQuery query = new TripleQuery();
        List<String> terms = new ArrayList<String>();
        Matcher t = TERM.matcher(m.group(2));
        int end = 0;
        while (t.find()) {
            end = t.end();
            String punctuation = t.group(7);
            if (punctuation == null) {
                terms.add(term(query, t, params));
            } else if (")".equals(punctuation)) {
                if (terms.size() != 3) {
                    throw new IllegalArgumentException("A pattern needs 3 terms: " + rdql);
                }
                QueryArc arc = query.arc(terms.get(0), terms.get(1), terms.get(2));
                arc.setEffectiveAt(version);
                terms.clear();
            } else if ("(".equals(punctuation) && !terms.isEmpty()) {
                throw new IllegalArgumentException("A term outside a pattern: " + rdql);
            }
        }
        if (end != m.group(2).length() || !terms.isEmpty() || query.arcs().isEmpty()) {
            throw new IllegalArgumentException("Not a supported RDQL query: " + rdql);
        }
        for (String var : m.group(1).split("[\\s,]+")) {
            if (!var.startsWith("?")) {
                throw new IllegalArgumentException("Not a variable: " + var);
            }
            query.addResult(var);
        }
        applyTransforms(query);
        return query;
    }

    /**
     * Returns the node symbol of the term; constants get a fresh node with an exact constraint.
     */
    private String term(TripleQuery query, Matcher t, Map params) {
        String symbol = t.group(1);
        if (symbol != null) {
            Object value = null;
            if (t.group(2) != null && params != null) {
                value = params.containsKey(symbol.substring(1)) ? params.get(symbol.substring(1)) : params.get(symbol);
            }
            if (value != null) {
                exact(query, symbol, value);
            }
            return symbol;
        }
        symbol = t.group().trim() + "#" + query.nodes().size();
        if (t.group(3) != null) {
            exact(query, symbol, CUri.create(t.group(3)));
        } else {
            exact(query, symbol, TypedLexicalValue.create(t.group(5), t.group(6), null));
        }
        return symbol;
    }

    private void exact(TripleQuery query, String symbol, Object value) {
        QueryNode node = query.node(symbol);
        if (value instanceof TypedLexicalValue) {
            TypedLexicalValue tlv = (TypedLexicalValue) value;
            node.setExact(tlv.getType() == null ? XSD_STRING : tlv.getType(), tlv.getLexicalForm());
        } else if (value instanceof CUri || value instanceof URI) {
            node.setExact(XSD_ANY_URI, value.toString());
        } else {
            node.setExact(StorageJavaToRdf.getInstance().typicalTargetType(value.getClass()), value);
        }
    }
}
