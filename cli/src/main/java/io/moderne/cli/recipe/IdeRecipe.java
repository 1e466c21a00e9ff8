/*
 * Wraps a recipe as a marketplace listing and adds the jar it came from, the names of its required
 * options and an optional Java home; Lombok generates a getter for each field.
 */
package io.moderne.cli.recipe;

import lombok.Getter;
import org.dorlerio.Recipe;
import org.dorlerio.marketplace.RecipeListing;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;

/**
 * A recipe loaded from a jar built in an IDE project.
 */
@Getter
public class IdeRecipe extends RecipeListing {
    private final Path jar;
    private final List<String> requiredOptions;
    private final @Nullable Path javaHome;

    public IdeRecipe(Recipe recipe, Path jar, List<String> requiredOptions, @Nullable Path javaHome) {
        super(recipe);
        this.jar = jar;
        this.requiredOptions = requiredOptions;
        this.javaHome = javaHome;
    }
}
