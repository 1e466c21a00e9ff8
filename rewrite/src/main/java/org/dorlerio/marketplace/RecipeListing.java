package org.dorlerio.marketplace;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.dorlerio.Recipe;

/**
 * An entry of a marketplace: the recipe it offers.
 */
@Getter
@RequiredArgsConstructor
public class RecipeListing {
    private final Recipe recipe;
}
