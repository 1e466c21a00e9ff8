package io.moderne.cli.recipe;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

/**
 * Loads a recipe jar and its dependencies. Parent-first through the CLI's own loader, so the
 * recipes share the CLI's framework classes.
 */
public class CliRecipeClassLoader extends URLClassLoader {
    public CliRecipeClassLoader(Path jar, List<Path> classpath) {
        super(urls(classpath), CliRecipeClassLoader.class.getClassLoader());
    }

    private static URL[] urls(List<Path> classpath) {
        URL[] urls = new URL[classpath.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = classpath.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return urls;
    }
}
