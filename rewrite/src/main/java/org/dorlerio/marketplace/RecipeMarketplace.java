package org.dorlerio.marketplace;

import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;

import java.util.List;

@RequiredArgsConstructor
public class RecipeMarketplace {
    private final List<RecipeListing> listings;

    /**
     * The listing of the recipe with that name, or null when there is none.
     */
    public @Nullable RecipeListing findRecipe(String name) {
        return listings.stream().filter(l -> l.getRecipe().getName().equals(name)).findFirst().orElse(null);
    }
}
