/*
 * Loads the active recipe from an active.recipe properties file written under a temporary home. It
 * covers a bundled recipe named by class, a recipe scanned from a classpath jar, a YAML recipe
 * composing two bundled ones, and the case with no file.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import org.dorlerio.Recipe;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.scala.recipes.performance.UseHeadOption;
import org.dorlerio.scala.recipes.performance.UseLastOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ActiveRecipeTest {
    static final String HEAD = UseHeadOption.class.getName();

    @TempDir
    Path home;

    /**
     * Each call resets user.home and rewrites the file, so no test depends on files left by
     * another.
     */
    RecipeListing load(String activeRecipe) throws Exception {
        System.setProperty("user.home", home.toString());
        Files.writeString(Files.createDirectories(home.resolve(".moderne")).resolve("active.recipe"), activeRecipe);
        return ActiveRecipe.load(home);
    }

    /**
     * Gives the jar or classes directory that holds the bundled recipes, used as the classpath
     * entry of an IDE-style recipe.
     */
    static String recipesJar() throws Exception {
        return Path.of(UseHeadOption.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    @Test
    void bundledRecipeByName() throws Exception {
        assertInstanceOf(UseHeadOption.class, load("recipe=" + HEAD).getRecipe());
    }

    @Test
    void recipeFromAScannedJar() throws Exception {
        // With a classpath key the listing is an IdeRecipe, and required.options splits on commas
        // into a list in order.
        IdeRecipe recipe = (IdeRecipe) load("recipe=" + HEAD + "\nclasspath=" + recipesJar() + "\nrequired.options=a,b");
        assertEquals(HEAD, recipe.getRecipe().getName());
        assertEquals(List.of("a", "b"), recipe.getRequiredOptions());
    }

    @Test
    void yamlRecipeListingRecipesOfTheJar() throws Exception {
        Path yml = Files.writeString(home.resolve("both.yml"), "type: specs.dorlerio.org/v1beta/recipe\n" +
                "name: com.example.Both\nrecipeList:\n  - " + HEAD + "\n  - " + UseLastOption.class.getName() + "\n");
        // source.file points at the YAML file, whose recipe name com.example.Both is not a class.
        Recipe both = load("recipe=com.example.Both\nclasspath=" + recipesJar() + "\nsource.file=" + yml).getRecipe();
        assertEquals(List.of(HEAD, UseLastOption.class.getName()),
                both.getRecipeList().stream().map(Recipe::getName).collect(Collectors.toList()));
    }

    @Test
    void noActiveRecipe() {
        System.setProperty("user.home", home.toString());
        // No active.recipe has been written in this fresh temp home, so loading must fail with
        // CommandException.
        assertThrows(CommandException.class, () -> ActiveRecipe.load(home));
    }
}
