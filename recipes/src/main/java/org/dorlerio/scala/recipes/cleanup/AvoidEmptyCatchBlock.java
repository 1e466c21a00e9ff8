/*
 * Marks Scala catch clauses that hold no statements, using two routes. Parsed catch clauses are
 * checked by their statement list. Source kept as unknown nodes is checked by a regular expression
 * over its text. Both routes attach the same search-result marker and otherwise return the tree
 * unchanged.
 */
package org.dorlerio.scala.recipes.cleanup;

import java.util.regex.Pattern;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds empty catch blocks and adds SearchResult markers.
 */
public class AvoidEmptyCatchBlock extends Recipe {

    @Getter
    final String displayName = "Avoid empty catch blocks";

    @Getter
    final String description = "Finds catch blocks that contain no statements, which silently swallow exceptions.";

    /**
     * Matches a catch block whose only case has nothing after the arrow, such as "catch { case e:
     * Exception => }". The case pattern may not contain '='.
     */
    private static final Pattern EMPTY_CATCH_PATTERN = Pattern.compile(
            "catch\\s*\\{\\s*case\\s+[^=]*=>\\s*\\}");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitCatch(J.Try.Catch catchClause, ExecutionContext ctx) {
                // Children are visited first, so the marker is added to the already-visited
                // clause.
                J c = super.visitCatch(catchClause, ctx);
                if (catchClause.getBody().getStatements().isEmpty()) {
                    return SearchResult.found(c, "Empty catch block swallows exception");
                }
                return c;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String text = unknown.getSource().getText();
                // The cheap contains check skips the regex for any text without "catch".
                if (text.contains("catch") && EMPTY_CATCH_PATTERN.matcher(text).find()) {
                    return SearchResult.found(u, "Empty catch block swallows exception");
                }
                return u;
            }
        };
    }
}
