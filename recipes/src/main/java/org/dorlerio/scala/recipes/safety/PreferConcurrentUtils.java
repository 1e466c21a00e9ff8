/*
 * Marks uses of synchronized in Scala trees with one shared message. Three visitor hooks look for
 * it: method invocations named synchronized or an apply on an identifier named synchronized;
 * synchronized statement nodes; and unknown nodes whose source text contains the word. Each hook
 * visits children first and then wraps the visited node.
 */
package org.dorlerio.scala.recipes.safety;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds synchronized blocks and suggests using java.util.concurrent alternatives.
 */
public class PreferConcurrentUtils extends Recipe {

    @Getter
    final String displayName = "Prefer `java.util.concurrent` over `synchronized`";

    @Getter
    final String description = "Finds `synchronized` blocks in Scala code. Consider using `java.util.concurrent` alternatives for better performance and composability.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new PreferConcurrentUtilsVisitor();
    }

    /**
     * Shared by all three hooks so every match reports the same text.
     */
    private static final String MESSAGE = "Consider using java.util.concurrent alternatives to synchronized";

    private static class PreferConcurrentUtilsVisitor extends ScalaVisitor<ExecutionContext> {
        @Override
        public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
            J m = super.visitMethodInvocation(method, ctx);
            // Names are read from the node as passed in, while the found marker goes on the result
            // of visiting its children.
            if ("synchronized".equals(method.getSimpleName())) {
                return SearchResult.found(m, MESSAGE);
            }
            // Covers a synchronized block represented as an apply call whose select is the
            // identifier synchronized.
            if ("apply".equals(method.getSimpleName())) {
                Expression select = method.getSelect();
                if (select instanceof J.Identifier) {
                    if ("synchronized".equals(((J.Identifier) select).getSimpleName())) {
                        return SearchResult.found(m, MESSAGE);
                    }
                }
            }
            return m;
        }

        @Override
        public J visitSynchronized(J.Synchronized synch, ExecutionContext ctx) {
            J s = super.visitSynchronized(synch, ctx);
            return SearchResult.found(s, MESSAGE);
        }

        @Override
        public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
            J u = super.visitUnknown(unknown, ctx);
            // This is a plain substring test on the unparsed source text, so any occurrence of the
            // word marks the node.
            String text = unknown.getSource().getText();
            if (text.contains("synchronized")) {
                return SearchResult.found(u, MESSAGE);
            }
            return u;
        }
    }
}
