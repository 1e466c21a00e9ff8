/*
 * Marks method declarations whose printed body text contains "System.exit" or "sys.exit". The test
 * is a plain substring search, so a match anywhere in the body text counts.
 */
package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds System.exit calls and adds SearchResult markers.
 */
public class AvoidSystemExit extends Recipe {

    @Getter
    final String displayName = "Avoid `System.exit` in library code";

    @Getter
    final String description = "Finds `System.exit` and `sys.exit` calls which terminate the JVM. Avoid using these in library code; prefer exceptions or controlled shutdown.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // Abstract declarations have no body and are left unmarked.
                if (method.getBody() != null) {
                    // The printed body includes any nested method, so a call inside a nested
                    // method marks both the nested and the enclosing declaration.
                    String bodyText = method.getBody().print(getCursor());
                    if (bodyText.contains("System.exit") || bodyText.contains("sys.exit")) {
                        return SearchResult.found(m, "System.exit/sys.exit found; avoid in library code");
                    }
                }
                return m;
            }
        };
    }
}
