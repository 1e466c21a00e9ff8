/*
 * Resolves the .moderne directory under the user.home system property, which is read on every
 * call.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigurationDirectory {
    private ConfigurationDirectory() {
    }

    public static Path dotModerne() {
        return Paths.get(System.getProperty("user.home"), ".moderne");
    }
}
