/*
 * Rewrites Scala comparisons of the form x.size > 0 into the field access x.nonEmpty. Children are
 * visited first. A greater-than binary is then tested for a left side that is a field access named
 * size and a right side that is a numeric literal equal to zero. On a match a new field access on
 * the same target replaces the binary; any other binary is returned as visited.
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
 * Replaces {@code collection.size > 0} with {@code collection.nonEmpty}
 * for clarity and potential performance benefits.
 */
public class UseNonEmpty extends Recipe {

    @Getter
    final String displayName = "Use `nonEmpty` instead of `size > 0`";

    @Getter
    final String description = "Replaces `collection.size > 0` with `collection.nonEmpty` for clarity and potential performance benefits.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitBinary(J.Binary binary, ExecutionContext ctx) {
                J.Binary b = (J.Binary) super.visitBinary(binary, ctx);
                // Only the greater-than operator qualifies, so 0 < x.size or x.size != 0 are left
                // as written.
                if (b.getOperator() != J.Binary.Type.GreaterThan) return b;

                // Pattern: x.size > 0
                if (isSizeAccess(b.getLeft()) && isZeroLiteral(b.getRight())) {
                    // Replace with x.nonEmpty
                    return makeFieldAccess(b.getPrefix(), ((J.FieldAccess) b.getLeft()).getTarget(), "nonEmpty", b.getType());
                }
                return b;
            }

            private boolean isSizeAccess(J expr) {
                // Matches only a field-access node whose name is exactly size; a bare identifier
                // size has no target and fails the instanceof test.
                return expr instanceof J.FieldAccess && "size".equals(((J.FieldAccess) expr).getName().getSimpleName());
            }

            private boolean isZeroLiteral(J expr) {
                // Accepts a literal whose value is a java.lang.Number with intValue zero, so 0 and
                // 0L both match; a string or null value fails the instanceof test.
                return expr instanceof J.Literal
                        && ((J.Literal) expr).getValue() instanceof Number
                        && ((Number) ((J.Literal) expr).getValue()).intValue() == 0;
            }

            private J.FieldAccess makeFieldAccess(Space prefix, Expression target, String methodName, JavaType type) {
                // The new node takes the whole binary's prefix so leading whitespace stays in
                // place, and it clears the target's own prefix so that space is not doubled; it
                // carries the binary's type.
                return new J.FieldAccess(
                        Tree.randomId(),
                        prefix,
                        Markers.EMPTY,
                        target.withPrefix(Space.EMPTY),
                        new JLeftPadded<>(
                                Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), methodName, null, null),
                                Markers.EMPTY
                        ),
                        type
                );
            }
        };
    }
}
