/*
 * Renames every field access named `head` to `headOption`, matching by name only. Neither the
 * receiver's type nor the code that uses the result is checked or changed.
 */
package org.dorlerio.scala.recipes.performance;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Replace `.head` with `.headOption`.
 * `headOption` is safer as it doesn't throw `NoSuchElementException` on empty collections.
 */
public class UseHeadOption extends Recipe {

    @Getter
    final String displayName = "Replace `.head` with `.headOption`";

    @Getter
    final String description = "Replaces `.head` calls on collections with `.headOption` " +
               "to avoid `NoSuchElementException` on empty collections.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = super.visitFieldAccess(fieldAccess, ctx);

                // Only the identifier is replaced, so target, prefix and type stay as before, and
                // `xs.head` becomes `xs.headOption`; forms parsed as method invocations do not
                // pass through this hook.
                if ("head".equals(fa.getName().getSimpleName())) {
                    return fa.withName(fa.getName().withSimpleName("headOption"));
                }

                return fa;
            }
        };
    }
}
