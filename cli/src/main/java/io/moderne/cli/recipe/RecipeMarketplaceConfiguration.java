package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import org.dorlerio.config.Environment;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.scala.recipes.performance.UseHeadOption;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * The marketplace of the recipes bundled with the CLI: every recipe of the recipes jar.
 */
public class RecipeMarketplaceConfiguration {
    public RecipeMarketplace open(Path workingDirectory) {
        Path recipesJar;
        try {
            // Any class of the recipes module tells where its jar (or classes directory) is.
            recipesJar = Path.of(UseHeadOption.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new CommandException("Failed to locate the bundled recipes", e);
        }
        Environment environment = Environment.builder()
                .scanJar(recipesJar, Collections.emptyList(), getClass().getClassLoader())
                .build();
        return new RecipeMarketplace(environment.listRecipes().stream()
                .map(RecipeListing::new)
                .collect(Collectors.toList()));
    }
}
