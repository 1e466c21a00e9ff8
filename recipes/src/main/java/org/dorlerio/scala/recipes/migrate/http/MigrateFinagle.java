/*
 * Deletes Scala imports whose printed qualified name begins with "com.twitter.finagle" by
 * returning null from the import visit; all other imports pass through as visited. Uses of Finagle
 * types in the rest of the file are not touched.
 */
package org.dorlerio.scala.recipes.migrate.http;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateFinagle extends Recipe {

    @Getter
    final String displayName = "Migrate Finagle to http4s, tapir, or pekko-http";

    @Getter
    final String description = "Removes imports starting with `com.twitter.finagle`. Finagle is a legacy RPC framework; " +
            "consider evaluating http4s, tapir, or pekko-http as alternatives.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(_import, ctx);
                // No trailing dot is required, so com.twitter.finagle.http.Request is removed, and
                // so would be a sibling name such as com.twitter.finaglex.Foo.
                if (im.getQualid().print(getCursor()).startsWith("com.twitter.finagle")) {
                    return null;
                }
                return im;
            }
        };
    }
}
