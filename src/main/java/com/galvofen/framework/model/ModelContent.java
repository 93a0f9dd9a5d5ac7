package com.galvofen.framework.model;

import com.galvofen.wsf.support.uri.CUri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The serialized content of a namespace (or of several) at a version. The bytes are read once, so
 * the content can be streamed any number of times.
 */
public class ModelContent {
    private final CUri _namespace;
    private final byte[] _bytes;
    private final long _version;

    /**
     * @param namespace the namespace of the content, or null
     * @param content the content; read fully and closed
     * @param version the version the content belongs to
     */
    public ModelContent(CUri namespace, InputStream content, long version) {
        _namespace = namespace;
        _version = version;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = content.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            content.close();
            _bytes = out.toByteArray();
        } catch (IOException e) {
            throw new ModelException(e);
        }
    }

    /** @return the namespace of the content, or null */
    public CUri getNamespaceCUri() {
        return _namespace;
    }

    /** @return a new stream over the content */
    public InputStream asInputStream() {
        return new ByteArrayInputStream(_bytes);
    }

    /** @return the version the content belongs to */
    public long getVersion() {
        return _version;
    }
}
