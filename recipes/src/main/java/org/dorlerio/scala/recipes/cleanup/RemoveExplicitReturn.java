package org.dorlerio.scala.recipes.cleanup;

import java.util.List;
import java.util.UUID;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.marker.ImplicitReturn;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Removes explicit {@code return} statements in Scala code.
 * In Scala, the last expression in a method is automatically the return value,
 * so explicit {@code return} is not idiomatic.
 */
public class RemoveExplicitReturn extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove explicit `return` statements";
    }

    @Override
    public String getDescription() {
        return "Removes explicit `return` statements in Scala code. " +
                "In Scala, the last expression in a method is automatically the return value, " +
                "so explicit `return` is not idiomatic.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Return visitReturn(J.Return returnStmt, ExecutionContext ctx) {
                // Only the last statement of a method body is converted. An earlier return, as in
                // an early-exit branch, ends the method and must stay.
                J.Return ret = super.visitReturn(returnStmt, ctx);
                Cursor parent = getCursor().getParentTreeCursor();
                if (!(parent.getValue() instanceof J.Block) ||
                    !(parent.getParentTreeCursor().getValue() instanceof J.MethodDeclaration)) {
                    return ret;
                }
                List<Statement> statements = parent.<J.Block>getValue().getStatements();
                if (statements.get(statements.size() - 1) != returnStmt) {
                    return ret;
                }
                // Skip already-converted implicit returns
                if (ret.getMarkers().findFirst(ImplicitReturn.class).isPresent()) {
                    return ret;
                }
                // Only convert returns with expressions (not bare return)
                if (ret.getExpression() == null) {
                    return ret;
                }
                // Mark as ImplicitReturn marker and normalize spacing
                return ret.withExpression(ret.getExpression().withPrefix(Space.EMPTY))
                        .withMarkers(ret.getMarkers().add(new ImplicitReturn(UUID.randomUUID())));
            }
        };
    }
}
