/*
 * Deletes Scala imports whose printed qualified name begins with "org.scalatra" by returning null
 * from the import visit. All other imports are returned as visited, and code that used Scalatra
 * types is left untouched.
 */
package org.dorlerio.scala.recipes.migrate.http;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateScalatra extends Recipe {

    @Getter
    final String displayName = "Migrate Scalatra to http4s, tapir, or Play";

    @Getter
    final String description = "Removes imports starting with `org.scalatra`. Scalatra is a servlet-based framework with declining activity; " +
            "consider migrating to http4s, tapir, or Play Framework.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(_import, ctx);
                // Because the prefix lacks a trailing dot, both org.scalatra.ScalatraServlet and a
                // name like org.scalatrax.Foo match and are removed.
                if (im.getQualid().print(getCursor()).startsWith("org.scalatra")) {
                    return null;
                }
                return im;
            }
        };
    }
}
