package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.Tree;
import org.jspecify.annotations.Nullable;

import java.util.UUID;

/**
 * Marks a place a recipe found; it prints as a comment right before the node.
 */
@Value
public class SearchResult implements Marker {
    UUID id;
    @Nullable String description;

    public static <T extends Tree> T found(T tree, @Nullable String description) {
        return tree.withMarkers(tree.getMarkers().add(new SearchResult(Tree.randomId(), description)));
    }
}
