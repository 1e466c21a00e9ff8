package org.dorlerio.scala.recipes;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.scala.ScalaParser;
import org.dorlerio.scala.tree.S;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Parses a snippet, runs one recipe over it and checks the printed result. */
final class RecipeAssert {
    private RecipeAssert() {
    }

    /** {@code after} is the exact printed output; equal to {@code before}, the run must change nothing. */
    static void assertRecipe(Recipe recipe, String before, String after) {
        S.CompilationUnit cu = new ScalaParser().parse(Path.of("A.scala"), before);
        List<Result> results = recipe.run(List.of(cu), new ExecutionContext());
        if (after.equals(before)) {
            assertTrue(results.isEmpty(), () -> results.get(0).getAfter().printAll());
        } else {
            assertEquals(1, results.size());
            assertEquals(after, results.get(0).getAfter().printAll());
        }
    }

    /** As assertRecipe, each {@code ~~>} in {@code after} standing for a search marker with {@code message}. */
    static void assertFound(Recipe recipe, String message, String before, String after) {
        assertRecipe(recipe, before, after.replace("~~>", "/*~~(" + message + ")~~>*/"));
    }
}
