/*
 * Drops the written return type of a Scala method when that type reads exactly Unit. The method is
 * visited after its children, the return type expression is turned into trimmed text, and on an
 * exact match the expression is set to null.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Removes the explicit {@code Unit} return type annotation from Scala methods.
 * In Scala, methods returning {@code Unit} do not need the {@code : Unit} annotation.
 */
public class RemoveUnitReturnType extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove unnecessary `: Unit` return type";
    }

    @Override
    public String getDescription() {
        return "Removes the explicit `Unit` return type annotation from Scala methods. " +
                "In Scala, methods returning `Unit` do not need the `: Unit` annotation.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J.MethodDeclaration m = super.visitMethodDeclaration(method, ctx);
                // The comparison is exact, so scala.Unit or a type with more text around it is
                // kept. A method with no written return type has a null expression and is skipped.
                if (m.getReturnTypeExpression() != null &&
                        "Unit".equals(m.getReturnTypeExpression().toString().trim())) {
                    return m.withReturnTypeExpression(null);
                }
                return m;
            }
        };
    }
}
