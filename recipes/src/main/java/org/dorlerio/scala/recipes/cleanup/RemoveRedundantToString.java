/*
 * Rewrites a toString selection on a String-typed target into the target itself. visitFieldAccess
 * lets super visit the children first, then checks the name and the target's attributed type
 * through isStringType, and returns the target in place of the whole access.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Removes calls to {@code .toString} on expressions that are already of type {@code String}.
 * Such calls are redundant.
 */
public class RemoveRedundantToString extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove redundant `toString` on `String`";
    }

    @Override
    public String getDescription() {
        return "Removes calls to `.toString` on expressions that are already of type `String`. " +
                "Such calls are redundant.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = (J.FieldAccess) super.visitFieldAccess(fieldAccess, ctx);
                if ("toString".equals(fa.getName().getSimpleName()) &&
                        isStringType(fa.getTarget().getType())) {
                    // The target takes the access's prefix so the whitespace before the expression
                    // is kept. For example, val x = s.toString with s typed String becomes val x =
                    // s.
                    return fa.getTarget().withPrefix(fa.getPrefix());
                }
                return fa;
            }

            private boolean isStringType(JavaType type) {
                // An unattributed target has a null type and is left alone. The primitive String
                // and the class java.lang.String both count.
                if (type == null) return false;
                if (type == JavaType.Primitive.String) return true;
                return TypeUtils.isOfClassType(type, "java.lang.String");
            }
        };
    }
}
