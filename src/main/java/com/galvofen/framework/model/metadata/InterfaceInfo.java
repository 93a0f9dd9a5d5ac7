package com.galvofen.framework.model.metadata;

/**
 * The class an interface of the model stands for.
 */
public class InterfaceInfo {
    private final ClassInfo _type;

    InterfaceInfo(ClassInfo type) {
        _type = type;
    }

    /** @return the class the interface stands for */
    public ClassInfo getTypeInfo() {
        return _type;
    }
}
