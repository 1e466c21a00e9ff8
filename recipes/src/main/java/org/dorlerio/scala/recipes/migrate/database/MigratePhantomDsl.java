/*
 * Deletes Scala imports from the com.outworkers.phantom package tree. visitImport returns null,
 * dropping the import, when the printed qualified name starts with that text, and returns all
 * other imports unchanged.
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
 * Removes imports of the Phantom DSL library ({@code com.outworkers.phantom.*}).
 * <p>
 * Consider migrating to the Datastax driver directly or to quill-cassandra.
 */
public class MigratePhantomDsl extends Recipe {

    @Getter
    final String displayName = "Migrate Phantom DSL to Datastax driver or quill-cassandra";

    @Getter
    final String description = "Removes imports of the Phantom DSL library (`com.outworkers.phantom.*`). Consider " +
               "migrating to the direct Datastax driver or quill-cassandra.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                // The prefix has no trailing dot, so com.outworkers.phantom._ and
                // com.outworkers.phantom.dsl._ match. So does any name that merely begins with
                // these letters, such as com.outworkers.phantomx.
                if (im.getQualid().print(getCursor()).startsWith("com.outworkers.phantom")) {
                    return null;
                }
                return im;
            }
        };
    }
}
