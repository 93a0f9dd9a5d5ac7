/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.galvofen.wsf.triples.beans.metadata;

class ProfileRegistryInstance$1 {
}
