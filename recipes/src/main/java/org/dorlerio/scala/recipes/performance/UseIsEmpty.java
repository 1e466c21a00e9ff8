/*
 * Rewrites an equality test between a `size` field access and a numeric zero literal into an
 * `isEmpty` field access on the same target. The binary visitor checks both operand orders and
 * builds the replacement node by hand through the helper, because the comparison holds no
 * `isEmpty` name that could simply be renamed.
 */
package org.dorlerio.scala.recipes.performance;

import java.util.Collections;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Replaces `collection.size == 0` with `collection.isEmpty`.
 * `isEmpty` is clearer and may be more efficient.
 */
public class UseIsEmpty extends Recipe {

    @Getter
    final String displayName = "Use `isEmpty` instead of `size == 0`";

    @Getter
    final String description = "Replaces `collection.size == 0` with `collection.isEmpty` " +
               "for clarity and potential performance benefits.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitBinary(J.Binary binary, ExecutionContext ctx) {
                J.Binary b = (J.Binary) super.visitBinary(binary, ctx);

                // Only `==` qualifies; `!=`, `<` and every other operator are returned unchanged.
                if (b.getOperator() != J.Binary.Type.Equal) {
                    return b;
                }

                // Check size == 0 pattern
                if (isSizeAccess(b.getLeft()) && isZeroLiteral(b.getRight())) {
                    // Example: in `xs.size == 0` the left operand is a `size` access on `xs` and
                    // the right is the literal 0, so the result is `xs.isEmpty`, carrying the
                    // binary's prefix and type.
                    return makeFieldAccess(b.getPrefix(),
                        ((J.FieldAccess) b.getLeft()).getTarget(),
                        "isEmpty", b.getType());
                }

                // Check 0 == size pattern
                if (isZeroLiteral(b.getLeft()) && isSizeAccess(b.getRight())) {
                    // The mirrored form `0 == xs.size` also becomes `xs.isEmpty`, with the target
                    // taken from the right operand.
                    return makeFieldAccess(b.getPrefix(),
                        ((J.FieldAccess) b.getRight()).getTarget(),
                        "isEmpty", b.getType());
                }

                return b;
            }

            // Matches by name only, so `length` is not recognised and the receiver's type is not
            // checked.
            private boolean isSizeAccess(J expr) {
                return expr instanceof J.FieldAccess &&
                       "size".equals(((J.FieldAccess) expr).getName().getSimpleName());
            }

            // Accepts a literal whose value is a Number with int value zero, such as `0` or `0L`;
            // string and boolean literals fail the instanceof test.
            private boolean isZeroLiteral(J expr) {
                return expr instanceof J.Literal &&
                       ((J.Literal) expr).getValue() instanceof Number &&
                       ((Number) ((J.Literal) expr).getValue()).intValue() == 0;
            }

            // Gives the new node a fresh id and empty markers. Clearing the target's prefix leaves
            // the binary's prefix as the only leading whitespace. The identifier gets no
            // annotations and null type fields.
            private J.FieldAccess makeFieldAccess(Space prefix, Expression target,
                                                   String methodName, JavaType type) {
                return new J.FieldAccess(
                        Tree.randomId(),
                        prefix,
                        Markers.EMPTY,
                        target.withPrefix(Space.EMPTY),
                        new JLeftPadded<>(
                                Space.EMPTY,
                                new J.Identifier(
                                        Tree.randomId(),
                                        Space.EMPTY,
                                        Markers.EMPTY,
                                        Collections.emptyList(),
                                        methodName,
                                        null,
                                        null
                                ),
                                Markers.EMPTY
                        ),
                        type
                );
            }
        };
    }
}
