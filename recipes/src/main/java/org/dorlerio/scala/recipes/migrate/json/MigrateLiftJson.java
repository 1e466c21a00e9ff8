/*
 * Deletes Scala imports whose printed qualified name starts with net.liftweb.json, leaving the
 * code that used them without those imports. The visitor returned by getVisitor lets its base
 * class visit each import, then prints the qualified name. It drops the import on a match and
 * keeps everything else.
 */
package org.dorlerio.scala.recipes.migrate.json;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateLiftJson extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove lift-json imports";
    }

    @Override
    public String getDescription() {
        return "Removes imports of the lift-json library (`net.liftweb.json.*`). " +
               "lift-json is tightly coupled to the Lift framework and should be replaced with a standalone Scala JSON library such as circe or play-json. " +
               "Removing the imports causes the compiler to highlight all usage sites that need updating.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = (J.Import) super.visitImport(importDecl, ctx);

                // An import with no qualified name cannot match and is kept as visited.
                if (visited.getQualid() != null) {
                    String qualidText = visited.getQualid().print(getCursor());
                    // For example net.liftweb.json.JsonAST matches, while net.liftweb.http.S does
                    // not.
                    if (qualidText.startsWith("net.liftweb.json")) {
                        // Returning null removes the import
                        return null;
                    }
                }
                return visited;
            }
        };
    }
}
