package org.dorlerio;

import lombok.Getter;
import org.jspecify.annotations.Nullable;

/**
 * The path from the root of a visit down to the node being visited.
 */
public class Cursor {
    public static final String ROOT_VALUE = "root";

    @Getter
    private final @Nullable Cursor parent;
    private final Object value;

    public Cursor(@Nullable Cursor parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    public Cursor getParentOrThrow() {
        if (parent == null) {
            throw new IllegalStateException("The root cursor has no parent");
        }
        return parent;
    }

    /**
     * The nearest ancestor that holds a tree, or the root cursor when there is none.
     */
    public Cursor getParentTreeCursor() {
        Cursor c = getParentOrThrow();
        while (c.parent != null && !(c.value instanceof Tree)) {
            c = c.parent;
        }
        return c;
    }

    public <T> T firstEnclosingOrThrow(Class<T> type) {
        for (Cursor c = this; c != null; c = c.parent) {
            if (type.isInstance(c.value)) {
                return type.cast(c.value);
            }
        }
        throw new IllegalStateException("No enclosing " + type.getSimpleName());
    }
}
