/*
 * Marks appends written with `:+` and leaves them unchanged. Parsed method invocations are matched
 * by their simple name, while nodes the parser kept as unknown are matched by searching their raw
 * text. Both paths return the node marked with the shared message. The receiver's type is never
 * checked, so every `:+` is marked, whether or not it is applied to a List.
 */
package org.dorlerio.scala.recipes.performance;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds usage of the `:+` operator to append to a List, which is O(n).
 * Prefer using Vector for append-heavy workloads, or prepend with `::`.
 */
public class PreferVectorOrPrepend extends Recipe {

    private static final String MESSAGE = "List :+ is O(n); prefer Vector for append-heavy workloads or prepend with ::";

    @Getter
    final String displayName = "Prefer Vector or prepend for append-heavy workloads";

    @Getter
    final String description = "Finds usage of the `:+` operator to append to a List, which is O(n). " +
               "Prefer Vector for append-heavy workloads or prepend with `::` instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation m = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);
                // Calling equals on the constant means a null simple name yields false instead of
                // throwing.
                if (":+".equals(m.getSimpleName())) {
                    return SearchResult.found(m, MESSAGE);
                }
                return m;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String text = unknown.getSource().getText();
                // A plain substring test, and the whole unknown node is marked, not just the
                // operator.
                if (text.contains(":+")) {
                    return SearchResult.found(u, MESSAGE);
                }
                return u;
            }
        };
    }
}
