package org.dorlerio.scala.recipes.cleanup;

import java.util.Collections;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Replaces {@code null} literal with {@code None} where a variable is declared as an {@code Option}.
 * Idiomatic Scala uses {@code Option} instead of null.
 */
public class PreferOption extends Recipe {

    @Override
    public String getDisplayName() {
        return "Prefer `Option` over `null`";
    }

    @Override
    public String getDescription() {
        return "Replaces `null` literal with `None`. Idiomatic Scala uses `Option` instead of null.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitLiteral(J.Literal literal, ExecutionContext ctx) {
                // ScalaVisitor returns J, so the result is cast back to a literal. This assumes
                // super returns a literal for a literal.
                J.Literal l = (J.Literal) super.visitLiteral(literal, ctx);
                // Both tests are needed. The value source limits the match to a literal written as
                // null in the source. Only an Option-typed variable takes None in its place.
                if (l.getValue() == null && "null".equals(l.getValueSource()) && initializesOption()) {
                    // The literal's prefix is kept so the whitespace before it survives. The new
                    // identifier has no annotations, no type and no field type.
                    return new J.Identifier(
                            Tree.randomId(),
                            l.getPrefix(),
                            Markers.EMPTY,
                            Collections.emptyList(),
                            "None",
                            null,
                            null
                    );
                }
                return l;
            }

            // Elsewhere, as in a comparison or a field of another type, None would change the
            // result or fail to type check.
            private boolean initializesOption() {
                Cursor parent = getCursor().getParentTreeCursor();
                if (!(parent.getValue() instanceof J.VariableDeclarations.NamedVariable)) {
                    return false;
                }
                TypeTree type = parent.getParentTreeCursor().<J.VariableDeclarations>getValue().getTypeExpression();
                return type != null && type.toString().trim().startsWith("Option[");
            }
        };
    }
}
