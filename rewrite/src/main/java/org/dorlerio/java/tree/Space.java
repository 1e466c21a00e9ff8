package org.dorlerio.java.tree;

import lombok.Value;

/**
 * The raw whitespace and comments before a node or a piece of punctuation.
 */
@Value
public class Space {
    public static final Space EMPTY = new Space("");

    String whitespace;

    public static Space build(String whitespace) {
        return whitespace.isEmpty() ? EMPTY : new Space(whitespace);
    }

    @Override
    public String toString() {
        return whitespace;
    }
}
