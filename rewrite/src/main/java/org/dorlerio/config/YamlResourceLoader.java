/*
 * Parses every document of the YAML stream when constructed. For each map whose type matches
 * RECIPE_TYPE it keeps a DeclarativeRecipe, in document order, and skips every other document.
 */
package org.dorlerio.config;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the declarative recipes of a YAML file: each document of type
 * {@code specs.dorlerio.org/v1beta/recipe} with a name, displayName, description and recipeList of
 * recipe names.
 */
public class YamlResourceLoader {
    private static final String RECIPE_TYPE = "specs.dorlerio.org/v1beta/recipe";

    private final List<DeclarativeRecipe> recipes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public YamlResourceLoader(InputStream yaml, URI source, Properties properties) {
        for (Object document : new Yaml().loadAll(yaml)) {
            // The Map check lets scalar or list documents pass without a cast failure.
            if (document instanceof Map && RECIPE_TYPE.equals(((Map<String, Object>) document).get("type"))) {
                Map<String, Object> recipe = (Map<String, Object>) document;
                String name = (String) recipe.get("name");
                // Missing keys fall back: displayName to the name, description to an empty string,
                // recipeList to an empty list.
                recipes.add(new DeclarativeRecipe(name,
                        (String) recipe.getOrDefault("displayName", name),
                        (String) recipe.getOrDefault("description", ""),
                        (List<String>) recipe.getOrDefault("recipeList", new ArrayList<>())));
            }
        }
    }

    /**
     * Returns the loader's own list, not a copy.
     */
    public List<DeclarativeRecipe> listRecipes() {
        return recipes;
    }
}
