package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds expressions that rely on the deprecated `any2stringadd` implicit conversion,
 * e.g., `1 + "string"`.
 * <p>
 * In Scala 3, this implicit conversion was removed and must be replaced with
 * string interpolation or explicit `.toString`.
 */
public class RemoveAny2StringAdd extends Recipe {

    @Getter
    final String displayName = "Remove deprecated `any2stringadd` usage";

    @Getter
    final String description = "Finds expressions like `1 + \"string\"` that rely on the deprecated " +
               "`any2stringadd` implicit conversion. This was deprecated in Scala 2.13 " +
               "and removed in Scala 3. Use string interpolation or `.toString` instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Binary visitBinary(J.Binary binary, ExecutionContext ctx) {
                // Nested additions are visited first, and each binary is judged only on its own
                // two direct operands.
                J.Binary b = super.visitBinary(binary, ctx);
                if (b.getOperator() == J.Binary.Type.Addition) {
                    // Check for pattern: non-string literal + string literal. With the string on
                    // the left, `+` is the string's own method, not the conversion.
                    boolean rightIsString = isStringLiteral(b.getRight());
                    boolean leftIsNonString = isNonStringLiteral(b.getLeft());

                    // Both operands must be literals and only the right one a string. `1 + "a"` is
                    // flagged, while `"a" + 1`, `"a" + "b"` and `x + "a"` are not.
                    if (leftIsNonString && rightIsString) {
                        return SearchResult.found(b, "Deprecated any2stringadd usage");
                    }
                }
                return b;
            }

            private boolean isStringLiteral(Expression expr) {
                if (expr instanceof J.Literal) {
                    J.Literal lit = (J.Literal) expr;
                    // String literals are recognised by their type being the String primitive, not
                    // by their text.
                    return lit.getType() == JavaType.Primitive.String;
                }
                return false;
            }

            private boolean isNonStringLiteral(Expression expr) {
                if (expr instanceof J.Literal) {
                    J.Literal lit = (J.Literal) expr;
                    // A literal with no type counts as neither kind, so an addition involving it
                    // is never reported.
                    return lit.getType() != null &&
                           lit.getType() != JavaType.Primitive.String;
                }
                return false;
            }
        };
    }
}
