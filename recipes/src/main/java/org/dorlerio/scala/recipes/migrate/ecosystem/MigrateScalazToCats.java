/*
 * Deletes every Scala import whose printed qualified name begins with "scalaz." by returning null
 * from the import visit, which drops the import from the tree. Only the import statements go; code
 * that still refers to Scalaz types is left as it is.
 */
package org.dorlerio.scala.recipes.migrate.ecosystem;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateScalazToCats extends Recipe {

    @Getter
    final String displayName = "Migrate Scalaz to Cats";

    @Getter
    final String description = "Removes imports of `scalaz.` packages. Scalaz is a legacy FP library; " +
            "consider migrating to Cats or ZIO.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(_import, ctx);
                // The trailing dot in the prefix keeps names such as scalazx.Foo from matching.
                if (im.getQualid().print(getCursor()).startsWith("scalaz.")) {
                    return null;
                }
                return im;
            }
        };
    }
}
