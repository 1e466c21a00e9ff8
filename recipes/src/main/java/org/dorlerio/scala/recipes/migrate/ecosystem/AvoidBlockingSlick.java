/*
 * Flags Scala method declarations whose printed body contains both the text "Await.result" and
 * "db.run". It attaches a search-result marker to the method and does not rewrite it. The test is
 * a plain substring check on printed source, so the two texts may sit anywhere in the body,
 * including string literals, and need not be in the same expression.
 */
package org.dorlerio.scala.recipes.migrate.ecosystem;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

public class AvoidBlockingSlick extends Recipe {

    @Getter
    final String displayName = "Avoid blocking Slick database calls";

    @Getter
    final String description = "Finds methods that combine `Await.result` with `db.run`, " +
            "indicating a blocking Slick database call. Use streaming or async patterns instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // Methods without a body are returned as visited, unmarked.
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    if (bodyText.contains("Await.result") && bodyText.contains("db.run")) {
                        // The marker wraps m, the result of the parent visit, so any changes made
                        // to nested nodes during that visit are kept.
                        return SearchResult.found(m, "Blocking Slick database call; use streaming or async patterns");
                    }
                }
                return m;
            }
        };
    }
}
