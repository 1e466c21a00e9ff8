/*
 * Marks Scala + expressions that involve a String with a SearchResult that suggests interpolation,
 * and leaves the code as it is. Each J.Binary is checked after super has visited its operands.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds string concatenation using the {@code +} operator.
 * Idiomatic Scala prefers string interpolation (e.g., {@code s"hello $name"})
 * over concatenation with {@code +}.
 */
public class PreferStringInterpolation extends Recipe {

    @Override
    public String getDisplayName() {
        return "Prefer string interpolation over concatenation";
    }

    @Override
    public String getDescription() {
        return "Finds string concatenation using the `+` operator. " +
                "Idiomatic Scala prefers string interpolation (e.g., `s\"hello $name\"`) " +
                "over concatenation with `+`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Binary visitBinary(J.Binary binary, ExecutionContext ctx) {
                J.Binary b = super.visitBinary(binary, ctx);
                // Only attributed types are checked, and one String operand is enough: "n = " +
                // count matches, while an operand whose type is missing or is not java.lang.String
                // cannot make the match. Each Binary node is checked on its own, so a chain a + b
                // + c can receive more than one marker.
                if (b.getOperator() == J.Binary.Type.Addition &&
                        (TypeUtils.isOfClassType(b.getLeft().getType(), "java.lang.String") ||
                         TypeUtils.isOfClassType(b.getRight().getType(), "java.lang.String"))) {
                    return SearchResult.found(b, "Consider using string interpolation");
                }
                return b;
            }
        };
    }
}
