/*
 * Maps recipe names to recipe instances for lookup by name. The Builder gathers declarative
 * recipes from YAML loaders, and instances of recipe classes found by scanning jars or class
 * directories. build indexes both by getName, then resolves every declarative recipe's name list
 * against that full index, so a declarative recipe may list scanned and declarative recipes alike.
 * All load and scanJar calls must come before build.
 */
package org.dorlerio.config;

import lombok.RequiredArgsConstructor;
import org.dorlerio.Recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The recipes that can be activated by name: those scanned from jars and the declarative ones
 * loaded from YAML.
 */
@RequiredArgsConstructor
public class Environment {
    private final Map<String, Recipe> recipes;

    public static Builder builder() {
        return new Builder();
    }

    public Collection<Recipe> listRecipes() {
        // Values come in map insertion order; a declarative recipe that replaced a scanned one of
        // the same name keeps the scanned one's place.
        return recipes.values();
    }

    public Recipe activateRecipes(String name) {
        return find(recipes, name);
    }

    /**
     * Shared by activateRecipes and DeclarativeRecipe.initialize; an unknown name throws
     * IllegalArgumentException instead of returning null.
     */
    static Recipe find(Map<String, Recipe> recipes, String name) {
        Recipe recipe = recipes.get(name);
        if (recipe == null) {
            throw new IllegalArgumentException("Recipe not found: " + name);
        }
        return recipe;
    }

    public static class Builder {
        private final List<Recipe> recipes = new ArrayList<>();
        private final List<DeclarativeRecipe> declarative = new ArrayList<>();

        public Builder load(YamlResourceLoader loader) {
            declarative.addAll(loader.listRecipes());
            return this;
        }

        /**
         * Adds an instance of every concrete Recipe class in the jar (or classes directory) that has
         * a public no-arg constructor, loaded through the class loader, which covers the classpath.
         */
        public Builder scanJar(Path jar, Collection<Path> classpath, ClassLoader classLoader) {
            // A directory is walked in place, and anything else is opened as a zip file system;
            // try-with-resources accepts the null resource and simply skips closing it.
            try (FileSystem zip = Files.isDirectory(jar) ? null : FileSystems.newFileSystem(jar)) {
                Path root = zip == null ? jar : zip.getPath("/");
                List<Path> classFiles;
                try (Stream<Path> files = Files.walk(root)) {
                    // module-info and package-info are no classes to load
                    classFiles = files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("-"))
                            .sorted().collect(Collectors.toList());
                }
                for (Path file : classFiles) {
                    // Turns the relative path into a binary name, e.g. org/x/A.class becomes
                    // org.x.A.class, and the next line drops the suffix to load org.x.A.
                    String name = root.relativize(file).toString().replace('/', '.');
                    // Passing false loads the class without running its static initializers, so
                    // classes that are not recipes are not initialized by this call.
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, classLoader);
                    // getConstructors lists only public constructors, so a zero-parameter one
                    // found there guarantees that getConstructor below succeeds.
                    if (Recipe.class.isAssignableFrom(type) && Modifier.isPublic(type.getModifiers()) &&
                        !Modifier.isAbstract(type.getModifiers()) &&
                        Arrays.stream(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
                        recipes.add((Recipe) type.getConstructor().newInstance());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to scan " + jar, e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to load a recipe from " + jar, e);
            }
            return this;
        }

        /**
         * Resolves the recipe list of every declarative recipe against all the recipes.
         */
        public Environment build() {
            Map<String, Recipe> byName = new LinkedHashMap<>();
            recipes.forEach(r -> byName.put(r.getName(), r));
            // Declarative recipes go in after the scanned ones, so one with the same name replaces
            // the scanned recipe.
            declarative.forEach(r -> byName.put(r.getName(), r));
            // Runs only once every recipe is in the map, so declarative recipes can refer to each
            // other in any order.
            declarative.forEach(r -> r.initialize(byName));
            return new Environment(byName);
        }
    }
}
