/*
 * Marks every type cast node in Scala source with a SearchResult that suggests pattern matching,
 * and rewrites nothing. There is no filter, so each J.TypeCast the visitor reaches is reported,
 * including nested casts, since super visits children first.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds {@code .asInstanceOf[T]} type casts that should be replaced with
 * pattern matching. Idiomatic Scala prefers pattern matching over explicit
 * casts.
 */
public class PreferPatternMatch extends Recipe {

    @Override
    public String getDisplayName() {
        return "Prefer pattern matching over `asInstanceOf` casts";
    }

    @Override
    public String getDescription() {
        return "Finds `.asInstanceOf[T]` type casts that should be replaced with pattern matching. " +
                "Idiomatic Scala prefers pattern matching over explicit casts.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.TypeCast visitTypeCast(J.TypeCast typeCast, ExecutionContext ctx) {
                J.TypeCast tc = super.visitTypeCast(typeCast, ctx);
                // Marking the result of super rather than the input keeps any markers already
                // added to nested casts inside this one.
                return SearchResult.found(tc, "Consider pattern matching instead of asInstanceOf");
            }
        };
    }
}
