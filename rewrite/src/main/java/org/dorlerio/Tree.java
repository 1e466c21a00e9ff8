package org.dorlerio;

import org.dorlerio.marker.Markers;

import java.util.UUID;

/**
 * A node of a lossless syntax tree: printing it gives back its source text exactly.
 */
public interface Tree {
    static UUID randomId() {
        return UUID.randomUUID();
    }

    UUID getId();

    Markers getMarkers();

    <T extends Tree> T withMarkers(Markers markers);

    /**
     * Prints this node, the whitespace before it included.
     */
    String print(Cursor cursor);

    <R extends Tree, P> R accept(TreeVisitor<R, P> v, P p);
}
