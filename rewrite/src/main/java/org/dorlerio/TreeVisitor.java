package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.List;

public abstract class TreeVisitor<T extends Tree, P> {
    private Cursor cursor = new Cursor(null, Cursor.ROOT_VALUE);

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Visits the tree with the cursor pointing at it; the tree dispatches to its own visit method.
     */
    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return null;
        }
        cursor = new Cursor(cursor, tree);
        try {
            return tree.accept(this, p);
        } finally {
            cursor = cursor.getParentOrThrow();
        }
    }

    public void visit(@Nullable List<? extends T> nodes, P p) {
        if (nodes != null) {
            for (T node : nodes) {
                visit(node, p);
            }
        }
    }
}
