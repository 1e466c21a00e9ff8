/*
 * Deletes Scala imports whose printed qualified name starts with "dispatch." by returning null
 * from the import visit, so the import disappears from the tree. Code that used those imports
 * stays unchanged.
 */
package org.dorlerio.scala.recipes.migrate.http;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateDispatch extends Recipe {

    @Getter
    final String displayName = "Migrate Dispatch to sttp or http4s-client";

    @Getter
    final String description = "Removes imports starting with `dispatch.`. Dispatch is an unmaintained HTTP client library; " +
            "consider using sttp, http4s-client, or requests-scala.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import _import, ExecutionContext ctx) {
                // The cast assumes the parent visit still returns an import node for an import.
                J.Import im = (J.Import) super.visitImport(_import, ctx);
                // Thanks to the trailing dot, an import such as dispatcher.Foo is kept.
                if (im.getQualid().print(getCursor()).startsWith("dispatch.")) {
                    return null;
                }
                return im;
            }
        };
    }
}
