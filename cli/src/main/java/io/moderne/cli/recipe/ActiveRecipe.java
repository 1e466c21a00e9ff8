/*
 * Reads the active.recipe properties file under ConfigurationDirectory.dotModerne() and turns it
 * into a RecipeListing. With no classpath, the recipe id is looked up in the marketplace opened
 * for the working directory. With a classpath, an environment is built by scanning the first
 * classpath entry, after loading a YAML source file when one is named. The recipe is then
 * activated and wrapped with that jar, its required options and an optional Java home. A missing
 * file, an unknown recipe and I/O failures all surface as CommandException.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.dorlerio.Recipe;
import org.dorlerio.config.Environment;
import org.dorlerio.config.YamlResourceLoader;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;

public class ActiveRecipe {
    public static RecipeListing load(Path workingDirectory) {
        Path activeRecipe = ConfigurationDirectory.dotModerne()
                .resolve("active.recipe");

        // A missing file, or a directory at that path, stops the command before any parsing.
        if (!Files.isRegularFile(activeRecipe)) {
            throw new CommandException("No active recipe found. Select an active recipe from the IDE.");
        }

        try (InputStream is = Files.newInputStream(activeRecipe)) {
            Properties props = new Properties();
            props.load(is);
            String recipeId = props.getProperty("recipe");
            // A blank or absent classpath selects the marketplace branch; otherwise the
            // comma-separated entries become paths in order, so "a.jar,b.jar" gives [a.jar,
            // b.jar].
            List<Path> classpath = StringUtils.isBlank(props.getProperty("classpath")) ?  null :
                    Arrays.stream(props.getProperty("classpath").split(","))
                            .map(Paths::get)
                            .collect(Collectors.toList());

            if (classpath == null) {
                RecipeMarketplace recipeMarketplace = new RecipeMarketplaceConfiguration().open(workingDirectory);
                RecipeListing listing = recipeMarketplace.findRecipe(recipeId);
                // A null listing becomes an error message that names the requested id.
                if (listing == null) {
                    throw new CommandException("Recipe " + recipeId + " not found in the marketplace.");
                }
                return listing;
            } else {
                List<String> requiredOptions = StringUtils.isBlank(props.getProperty("required.options")) ? Collections.emptyList() :
                        Arrays.asList(props.getProperty("required.options").split(","));
                String sourceFile = props.getProperty("source.file");
                // Only a .yml or .yaml suffix counts; any other source.file, or none, skips the
                // YAML load.
                boolean isYaml = sourceFile != null && (sourceFile.endsWith(".yml") || sourceFile.endsWith(".yaml"));

                // The first classpath entry serves as the recipe jar for both the class loader and
                // the scan.
                CliRecipeClassLoader classLoader = new CliRecipeClassLoader(classpath.get(0), classpath);
                Environment.Builder envBuilder = Environment.builder();
                if (isYaml) {
                    try (InputStream yamlIs = Files.newInputStream(Paths.get(sourceFile))) {
                        envBuilder.load(new YamlResourceLoader(yamlIs, Paths.get(sourceFile).toUri(), new Properties()));
                    }
                    // The YAML definitions are loaded before the jar scan.
                    envBuilder.scanJar(classpath.get(0), classpath, classLoader);
                } else {
                    envBuilder.scanJar(classpath.get(0), classpath, classLoader);
                }

                Environment environment = envBuilder.build();
                Recipe recipe;
                try {
                    // An IllegalArgumentException from activation becomes a CommandException that
                    // keeps its message and cause.
                    recipe = environment.activateRecipes(recipeId);
                } catch (IllegalArgumentException e) {
                    // A recipe the jar and the YAML file do not hold, named in the message
                    throw new CommandException(e.getMessage(), e);
                }

                //noinspection DataFlowIssue
                return new IdeRecipe(recipe, classpath.get(0), requiredOptions,
                        StringUtils.isBlank(props.getProperty("java.home")) ? null : Paths.get(props.getProperty("java.home")));
            }
        } catch (IOException e) {
            // This covers read failures of both the properties file and the YAML source file.
            throw new CommandException("Failed to load active recipe configuration", e);
        }
    }
}
