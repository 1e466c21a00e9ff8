/*
 * Nodes that may carry a JavaType; without an override, getType gives null.
 */
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public interface TypedTree extends J {
    default @Nullable JavaType getType() {
        return null;
    }
}
