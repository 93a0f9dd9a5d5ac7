package com.galvofen.wsf.storage.changes;

/**
 * Object changes to apply in one version.
 */
public class ObjectChanges {
    private final ObjectChangeScript _script;

    private ObjectChanges(ObjectChangeScript script) {
        _script = script;
    }

    /**
     * @param script the operations
     * @return the changes that run the script
     */
    public static ObjectChanges forScript(ObjectChangeScript script) {
        return new ObjectChanges(script);
    }

    /** @return the operations */
    public ObjectChangeScript getScript() {
        return _script;
    }
}
