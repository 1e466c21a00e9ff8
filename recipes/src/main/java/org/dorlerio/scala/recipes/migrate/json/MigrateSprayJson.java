/*
 * Deletes Scala imports whose printed qualified name starts with spray.json, so the usage sites
 * lose those imports. Each import is first passed to the base visitor, then its qualified name is
 * printed with the current cursor and compared as text. Other imports come back as the base
 * visitor returned them.
 */
package org.dorlerio.scala.recipes.migrate.json;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateSprayJson extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove spray-json imports";
    }

    @Override
    public String getDescription() {
        return "Removes imports of the spray-json library (`spray.json.*`). " +
               "spray-json is no longer actively maintained and should be replaced with a modern Scala JSON library such as circe, play-json, or zio-json. " +
               "Removing the imports causes the compiler to highlight all usage sites that need updating.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = (J.Import) super.visitImport(importDecl, ctx);

                // Only imports that have a qualified name are tested.
                if (visited.getQualid() != null) {
                    String qualidText = visited.getQualid().print(getCursor());
                    // For example spray.json.DefaultJsonProtocol._ matches and the import is
                    // dropped.
                    if (qualidText.startsWith("spray.json")) {
                        // Returning null removes the import
                        return null;
                    }
                }
                return visited;
            }
        };
    }
}
