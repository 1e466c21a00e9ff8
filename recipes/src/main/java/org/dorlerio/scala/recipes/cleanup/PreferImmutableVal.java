/*
 * Marks Scala variable declarations that the tree does not model as val, and leaves the code
 * unchanged. The visitor first lets super visit the children, then scans the modifiers of the
 * returned declaration. A Final modifier is read as val, and every other declaration gets a
 * SearchResult marker.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds mutable {@code var} declarations in Scala code. Idiomatic Scala
 * prefers immutable {@code val} over mutable {@code var}.
 */
public class PreferImmutableVal extends Recipe {

    @Override
    public String getDisplayName() {
        return "Prefer `val` over `var`";
    }

    @Override
    public String getDescription() {
        return "Finds mutable `var` declarations in Scala code. " +
                "Idiomatic Scala prefers immutable `val` over mutable `var`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);
                // Stays false unless a Final modifier turns up, so a declaration with no modifiers
                // at all is marked too.
                boolean isVal = false;
                for (J.Modifier m : v.getModifiers()) {
                    if (m.getType() == J.Modifier.Type.Final) {
                        isVal = true;
                        break;
                    }
                }
                // The marker goes on the visited copy v, so any changes super made to the children
                // are kept.
                if (!isVal) {
                    return SearchResult.found(v, "Consider using val instead");
                }
                return v;
            }
        };
    }
}
