package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds magic numbers (literal integers other than -1, 0, 1, 2) used in expressions
 * and adds SearchResult markers. Magic numbers should be extracted to named constants.
 */
public class ExtractMagicNumber extends Recipe {

    @Getter
    final String displayName = "Extract magic numbers to named constants";

    @Getter
    final String description = "Finds magic numbers (literal integers other than -1, 0, 1, 2) used in expressions or method arguments. " +
               "Consider extracting them to named constants.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                J.Literal lit = super.visitLiteral(literal, ctx);
                // Only Integer values are checked. Long, Double and null-valued literals pass
                // through untouched.
                if (!(lit.getValue() instanceof Integer)) {
                    return lit;
                }
                // Allowed range is -1..2 inclusive, so 3 and -2 are reported.
                int value = (Integer) lit.getValue();
                // Allow common constants: -1, 0, 1, 2
                if (value >= -1 && value <= 2) {
                    return lit;
                }
                // Check if literal is part of a variable declaration (likely already a constant)
                Cursor parentCursor = getCursor().getParentTreeCursor();
                // Only a literal that is itself the initializer is exempt. In `val x = 60 * 60`,
                // both 60s have the binary expression as parent and are reported.
                Object parent = parentCursor.getValue();
                if (parent instanceof J.VariableDeclarations.NamedVariable) {
                    return lit;
                }
                return SearchResult.found(lit, "Consider extracting magic number to a named constant");
            }
        };
    }
}
