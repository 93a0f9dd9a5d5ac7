package com.galvofen.wsf.modelstore.impl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes the content of one namespace to a Turtle file in a folder. A failure is logged, so that
 * a rescue of many namespaces goes on with the next one.
 */
public class RescueNamespaceCmd {
    private final OwlAwareDelegate _delegate;
    private final long _version;
    private final String _namespace;
    private final File _outdir;

    /**
     * @param delegate the delegate to read through
     * @param version the version to read
     * @param namespace the namespace
     * @param outdir the folder to write to
     */
    public RescueNamespaceCmd(OwlAwareDelegate delegate, long version, String namespace, File outdir) {
        _delegate = delegate;
        _version = version;
        _namespace = namespace;
        _outdir = outdir;
    }

    /** Writes the file, named after the namespace with every other character than [A-Za-z0-9] as '_'. */
    public void execute() {
        File file = new File(_outdir, _namespace.replaceAll("[^A-Za-z0-9]", "_") + ".ttl");
        try {
            Files.copy(_delegate.downloadNamespace(_version, _namespace).asInputStream(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            ModelTripleAdapter.GENERAL_LOG.warn("The namespace " + _namespace + " could not be rescued to " + file, e);
        }
    }
}
