package org.dorlerio.scala.recipes.performance;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds calls to `.mapValues` which is deprecated in Scala 2.13+.
 * `mapValues` returns a lazy view, not a strict Map; use `.view.mapValues(...).toMap` instead.
 */
public class PreferViewMapValues extends Recipe {

    @Getter
    final String displayName = "Prefer `.view.mapValues` for Scala 2.13+";

    @Getter
    final String description = "Finds calls to `.mapValues` which is deprecated in Scala 2.13+ and returns a lazy view instead of a strict Map. " +
               "Use `.view.mapValues(...).toMap` instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            // mapValues is matched both as a field access without arguments and as a method
            // invocation with them. Either form gets a marker.
            @Override
            public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, ExecutionContext ctx) {
                J.FieldAccess fa = super.visitFieldAccess(fieldAccess, ctx);

                // The match is by name; the receiver is not checked for being a Map, only for not
                // being a view already.
                if ("mapValues".equals(fa.getName().getSimpleName()) && !isView(fa.getTarget())) {
                    return SearchResult.found(fa, "mapValues returns a view in Scala 2.13+; use .view.mapValues(...).toMap");
                }
                return fa;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation m = super.visitMethodInvocation(method, ctx);

                // Same message as the field-access case, so both written forms report alike.
                if ("mapValues".equals(m.getSimpleName()) && !isView(m.getSelect())) {
                    return SearchResult.found(m, "mapValues returns a view in Scala 2.13+; use .view.mapValues(...).toMap");
                }
                return m;
            }

            // `m.view.mapValues(..)` is the recommended form itself.
            private boolean isView(@Nullable Expression receiver) {
                return receiver instanceof J.FieldAccess && "view".equals(((J.FieldAccess) receiver).getName().getSimpleName());
            }
        };
    }
}
