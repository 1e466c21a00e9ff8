package org.dorlerio.scala.recipes.cleanup;

import java.util.Collections;
import java.util.UUID;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.marker.ImplicitReturn;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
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
                // The position of the return within the method is not checked. Any return carrying
                // an expression is converted.
                J.Return ret = super.visitReturn(returnStmt, ctx);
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
                        .withMarkers(Markers.build(Collections.singletonList(
                                new ImplicitReturn(UUID.randomUUID()))));
            }
        };
    }
}
