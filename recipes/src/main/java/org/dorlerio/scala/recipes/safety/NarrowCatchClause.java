/*
 * Flags try statements that have a catch clause typed as Throwable. After the try's children are
 * visited, each catch parameter's declared type is tested, first by its resolved type and then by
 * its written name. The first match returns the whole try wrapped as a search result.
 */
package org.dorlerio.scala.recipes.safety;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.java.tree.TypeUtils;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds catch clauses catching {@code Throwable} and suggests narrowing to specific exception types.
 * Catching {@code Throwable} also catches fatal errors.
 */
public class NarrowCatchClause extends Recipe {

    @Getter
    final String displayName = "Narrow catch clauses that catch `Throwable`";

    @Getter
    final String description = "Finds catch blocks that catch `Throwable` and should be narrowed to specific exception types. " +
               "Catching `Throwable` also catches fatal errors like `OutOfMemoryError` and `StackOverflowError`. " +
               "Prefer catching specific exception types.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitTry(J.Try t, ExecutionContext ctx) {
                J.Try tc = (J.Try) super.visitTry(t, ctx);
                for (J.Try.Catch catchClause : tc.getCatches()) {
                    // Each catch parameter is read as a variable declaration; when its type
                    // expression is null that clause is skipped.
                    J.VariableDeclarations varDecls = (J.VariableDeclarations) catchClause.getParameter().getTree();
                    TypeTree typeExpr = varDecls.getTypeExpression();
                    if (typeExpr != null) {
                        boolean catchesThrowable = false;
                        // The resolved-type check matches when attribution gives
                        // java.lang.Throwable. The name fallback matches a plain identifier
                        // spelled Throwable whose type did not resolve to that class.
                        if (TypeUtils.isOfClassType(typeExpr.getType(), "java.lang.Throwable")) {
                            catchesThrowable = true;
                        } else if (typeExpr instanceof J.Identifier && "Throwable".equals(((J.Identifier) typeExpr).getSimpleName())) {
                            catchesThrowable = true;
                        }
                        if (catchesThrowable) {
                            // Returning here stops at the first matching clause, so a try is
                            // marked once however many of its clauses catch Throwable.
                            return SearchResult.found(tc, "Catching Throwable is too broad; consider catching specific exceptions");
                        }
                    }
                }
                return tc;
            }
        };
    }
}
