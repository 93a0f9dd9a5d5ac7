package com.galvofen.wsf.triples.beans;

/**
 * A stored literal value.
 */
public abstract class ObjectLiteralBean extends ObjectBean {
}
