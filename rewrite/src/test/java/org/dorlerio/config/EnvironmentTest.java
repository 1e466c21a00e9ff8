/*
 * Loads one YAML recipe whose recipe list names a recipe that no loaded source defines. It checks
 * that building the environment fails with an IllegalArgumentException whose message contains that
 * name.
 */
package org.dorlerio.config;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class EnvironmentTest {
    @Test
    void anUnknownNameInAYamlRecipeListIsNamed() {
        String yaml = "type: specs.dorlerio.org/v1beta/recipe\nname: a.Both\nrecipeList:\n  - com.example.Missing\n";
        Environment.Builder builder = Environment.builder().load(new YamlResourceLoader(
                new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), URI.create("a.yml"), new Properties()));
        Exception e = assertThrows(IllegalArgumentException.class, builder::build);
        assertTrue(e.getMessage().contains("com.example.Missing"), e.getMessage());
    }
}
