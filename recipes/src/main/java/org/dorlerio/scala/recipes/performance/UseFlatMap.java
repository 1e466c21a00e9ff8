/*
 * Rewrites `.map(f).flatten` into `.flatMap(f)`. Each field access is visited after its children,
 * then tested in turn for the name `flatten`, for a method-call target and for a call named `map`.
 * The first failed test returns the node unchanged.
 */
package org.dorlerio.scala.recipes.performance;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Replaces `.map(f).flatten` with `.flatMap(f)`.
 * `flatMap` avoids creating an intermediate collection.
 */
public class UseFlatMap extends Recipe {

    @Getter
    final String displayName = "Replace `map` then `flatten` with `flatMap`";

    @Getter
    final String description = "Replaces `.map(f).flatten` chains with `.flatMap(f)` for clarity " +
               "and to avoid creating an unnecessary intermediate collection.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = (J.FieldAccess) super.visitFieldAccess(fieldAccess, ctx);

                if (!"flatten".equals(fa.getName().getSimpleName())) {
                    return fa;
                }

                // `flatten` on anything but a direct call, such as a plain variable, is not a
                // candidate.
                if (!(fa.getTarget() instanceof J.MethodInvocation)) {
                    return fa;
                }

                J.MethodInvocation mapCall = (J.MethodInvocation) fa.getTarget();
                if (!"map".equals(mapCall.getSimpleName())) {
                    return fa;
                }

                // Example: in `xs.map(f).flatten` the inner call renamed to `flatMap` becomes the
                // whole result, `xs.flatMap(f)`. It takes the field access's prefix so leading
                // whitespace survives. The receiver's type is not checked.
                return mapCall
                        .withName(mapCall.getName().withSimpleName("flatMap"))
                        .withPrefix(fa.getPrefix());
            }
        };
    }
}
