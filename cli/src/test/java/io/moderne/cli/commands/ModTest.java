/*
 * Runs Mod.run end to end on a temporary project with a bundled recipe made active and checks the
 * exact diff text.
 */
package io.moderne.cli.commands;

import org.dorlerio.scala.recipes.performance.UseHeadOption;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModTest {
    @Test
    void printsAUnifiedDiffOfTheActiveRecipe(@TempDir Path home) throws Exception {
        // Points user.home at the temp dir, where the next line writes .moderne/active.recipe; the
        // property stays set after the test.
        System.setProperty("user.home", home.toString());
        Files.writeString(Files.createDirectories(home.resolve(".moderne")).resolve("active.recipe"),
                "recipe=" + UseHeadOption.class.getName());
        Path project = home.resolve("project");
        Files.writeString(Files.createDirectories(project.resolve("src")).resolve("A.scala"), "object A {\n  val y = xs.head\n}\n");
        // B.scala has no trailing newline, so both of its diff lines carry the no-newline marker;
        // A.scala ends in one and gets none.
        Files.writeString(project.resolve("B.scala"), "object B { val z = ys.head }");
        // B.scala comes before src/A.scala here, and each hunk counts lines from 1: one line for
        // B, three for A with unchanged lines as context.
        assertEquals("--- a/B.scala\n+++ b/B.scala\n@@ -1,1 +1,1 @@\n-object B { val z = ys.head }\n\\ No newline at end of file\n" +
                     "+object B { val z = ys.headOption }\n\\ No newline at end of file\n" +
                     "--- a/src/A.scala\n+++ b/src/A.scala\n@@ -1,3 +1,3 @@\n object A {\n-  val y = xs.head\n+  val y = xs.headOption\n }\n",
                Mod.run(project));
    }
}
