/*
 * Holds a recipe defined in YAML whose recipe names become recipes only when initialize runs.
 * Until then its recipe list is empty, so a run changes nothing.
 */
package org.dorlerio.config;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.dorlerio.Recipe;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A recipe made of other recipes, named in a YAML file, run in order.
 */
@Getter
@RequiredArgsConstructor
public class DeclarativeRecipe extends Recipe {
    /**
     * Lombok getters for these implement the abstract Recipe methods, and getName replaces the
     * class-name default, so lookup goes by the YAML name.
     */
    private final String name;
    private final String displayName;
    private final String description;

    @Getter(AccessLevel.NONE)
    private final List<String> recipeNames;

    private List<Recipe> recipeList = Collections.emptyList();

    void initialize(Map<String, Recipe> recipes) {
        try {
            recipeList = recipeNames.stream().map(n -> Environment.find(recipes, n)).collect(Collectors.toList());
        } catch (IllegalArgumentException e) {
            // Prefixes this recipe's name, e.g. "In the recipe list of a: Recipe not found: b".
            throw new IllegalArgumentException("In the recipe list of " + name + ": " + e.getMessage(), e);
        }
    }
}
