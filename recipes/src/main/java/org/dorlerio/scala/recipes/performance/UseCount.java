/*
 * Rewrites `.filter(p).size` and `.filter(p).length` into `.count(p)`. The field-access visitor
 * first lets the base visit transform the children. It then checks the name, the target's kind and
 * the call's name in that order, and returns the node untouched at the first check that fails.
 */
package org.dorlerio.scala.recipes.performance;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Replaces `.filter(f).size` or `.filter(f).length` with `.count(f)`.
 * Avoids creating an intermediate collection.
 */
public class UseCount extends Recipe {

    @Getter
    final String displayName = "Replace `filter` then `size` with `count`";

    @Getter
    final String description = "Replaces `.filter(f).size` or `.filter(f).length` chains with `.count(f)` " +
               "to avoid creating an unnecessary intermediate collection.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = (J.FieldAccess) super.visitFieldAccess(fieldAccess, ctx);

                String name = fa.getName().getSimpleName();
                if (!"size".equals(name) && !"length".equals(name)) {
                    return fa;
                }

                // Only a direct method-call target qualifies, so `size` on a variable or on
                // another field access is left alone.
                if (!(fa.getTarget() instanceof J.MethodInvocation)) {
                    return fa;
                }

                J.MethodInvocation filterCall = (J.MethodInvocation) fa.getTarget();
                if (!"filter".equals(filterCall.getSimpleName())) {
                    return fa;
                }

                // Example: for `xs.filter(_ > 1).size` the filter call renamed to `count` is
                // `xs.count(_ > 1)`. Returning it in place of the field access drops `.size`, and
                // copying the field access's prefix keeps the whitespace that preceded the whole
                // expression.
                return filterCall
                        .withName(filterCall.getName().withSimpleName("count"))
                        .withPrefix(fa.getPrefix());
            }
        };
    }
}
