/*
 * Marks whole compilation units whose printed source contains text shaped like a Scala 2 do-while
 * loop, and rewrites no loop. The check runs after the base visit, on the full text from printAll,
 * so a unit gets one marker however many loops it holds.
 */
package org.dorlerio.scala.recipes.migrate.scala3;

import java.util.regex.Pattern;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;
import org.dorlerio.scala.tree.S;

/**
 * Finds `do-while` loops which were removed in Scala 3.
 * Rewrite to `while` loop with the body executed once before checking the condition.
 * This is a manual migration marker.
 */
public class ReplaceDoWhileLoop extends Recipe {

    /**
     * `\b` keeps words such as `undo {` from matching, and `\s*` allows newlines between the
     * parts. The body `[^}]*` may contain no closing brace. Example: `do { n -= 1 } while (n > 0)`
     * matches up to the `(` after `while`.
     */
    private static final Pattern DO_WHILE_PATTERN = Pattern.compile("\\bdo\\s*\\{[^}]*\\}\\s*while\\s*\\(");

    @Getter
    final String displayName = "Replace do-while loops (removed in Scala 3)";

    @Getter
    final String description = "Finds `do-while` loops which were removed in Scala 3. " +
               "Rewrite using a `while` loop with initial execution of the loop body.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public S.CompilationUnit visitCompilationUnit(S.CompilationUnit cu, ExecutionContext ctx) {
                S.CompilationUnit c = super.visitCompilationUnit(cu, ctx);

                String source = c.printAll();
                if (DO_WHILE_PATTERN.matcher(source).find()) {
                    return SearchResult.found(c, "do-while loop removed in Scala 3; use while loop with initial execution");
                }
                return c;
            }
        };
    }
}
