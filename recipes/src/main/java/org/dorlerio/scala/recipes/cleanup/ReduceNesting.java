/*
 * Reports a Scala method when some line of its printed body starts deep enough to suggest heavy
 * nesting. The body is printed to text and split into lines, and the leading spaces of each line
 * are counted. The first line that reaches the threshold adds a SearchResult marker to the method
 * and ends the scan.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds {@code def} methods with deeply nested code (5+ indentation levels).
 * Deeply nested code is hard to follow; consider extracting methods.
 */
public class ReduceNesting extends Recipe {

    @Override
    public String getDisplayName() {
        return "Reduce deep nesting by extracting methods";
    }

    @Override
    public String getDescription() {
        return "Finds `def` methods with deeply nested code (5+ indentation levels). " +
                "Deeply nested code is hard to follow; consider extracting methods.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                if (method.getBody() != null) {
                    String text = method.getBody().print(getCursor());
                    for (String line : text.split("\\n")) {
                        int leadingSpaces = 0;
                        // Only space characters are counted, and a tab or any other character ends
                        // the count, so tab-indented lines count for less than their visual depth.
                        for (int i = 0; i < line.length() && line.charAt(i) == ' '; i++) {
                            leadingSpaces++;
                        }
                        // 20 spaces is five levels at four spaces each. A line made only of spaces
                        // is blank and is skipped however long it is.
                        if (leadingSpaces >= 20 && !StringUtils.isBlank(line)) {
                            return SearchResult.found(m, "Deeply nested code; consider extracting methods");
                        }
                    }
                }
                return m;
            }
        };
    }
}
