/*
 * Deletes Scala imports from the anorm package. visitImport returns null, which drops the import,
 * when the printed qualified name is anorm or starts with anorm., and keeps all others as they
 * were.
 */
package org.dorlerio.scala.recipes.migrate.database;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Removes imports of the Anorm SQL library ({@code anorm.*}).
 * <p>
 * Consider migrating to a more modern library like Doobie, Quill, or Skunk.
 */
public class MigrateAnorm extends Recipe {

    @Getter
    final String displayName = "Migrate Anorm to Doobie, Quill, or Skunk";

    @Getter
    final String description = "Removes imports of the Anorm SQL library (`anorm.*`). Consider evaluating modern " +
               "alternatives such as Doobie, Quill, or Skunk.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                // The trailing dot in the prefix keeps a package such as anormx from matching, so
                // the bare name anorm needs its own equality check. Names like anorm._ and
                // anorm.SQL both match the prefix.
                if (im.getQualid().print(getCursor()).startsWith("anorm.") ||
                    "anorm".equals(im.getQualid().print(getCursor()))) {
                    return null;
                }
                return im;
            }
        };
    }
}
