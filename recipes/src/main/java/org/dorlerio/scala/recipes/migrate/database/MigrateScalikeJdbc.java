/*
 * Deletes Scala imports from the scalikejdbc package. visitImport returns null, dropping the
 * import, when the printed qualified name is scalikejdbc or starts with scalikejdbc., and returns
 * every other import as it was.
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
 * Removes imports of the ScalikeJDBC library ({@code scalikejdbc.*}).
 * <p>
 * Consider evaluating modern alternatives such as Doobie or Quill.
 */
public class MigrateScalikeJdbc extends Recipe {

    @Getter
    final String displayName = "Migrate ScalikeJDBC to Doobie or Quill";

    @Getter
    final String description = "Removes imports of the ScalikeJDBC library (`scalikejdbc.*`). Consider evaluating " +
               "modern alternatives such as Doobie or Quill.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                // With the dot in the prefix, a package such as scalikejdbcx does not match, so
                // the bare scalikejdbc needs the equality check. Names like scalikejdbc._ and
                // scalikejdbc.config._ match by prefix.
                if (im.getQualid().print(getCursor()).startsWith("scalikejdbc.") ||
                    "scalikejdbc".equals(im.getQualid().print(getCursor()))) {
                    return null;
                }
                return im;
            }
        };
    }
}
