/*
 * Deletes Scala imports whose printed qualified name starts with
 * com.fasterxml.jackson.module.scala, so every use of those names no longer resolves. The recipe
 * supplies only a name, a description and a new visitor. The visitor lets its base class visit
 * each import first, then tests the printed name.
 */
package org.dorlerio.scala.recipes.migrate.json;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

public class MigrateJacksonScala extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove Jackson Scala module imports";
    }

    @Override
    public String getDescription() {
        return "Removes imports of the Jackson Scala module (`com.fasterxml.jackson.module.scala.*`). " +
               "Jackson is a Java-centric library and its Scala module can cause issues with Scala types. " +
               "Consider using a Scala-native JSON library such as circe or zio-json. " +
               "Removing the imports causes the compiler to highlight all usage sites that need updating.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = (J.Import) super.visitImport(importDecl, ctx);

                // Imports without a qualified name are returned unchanged.
                if (visited.getQualid() != null) {
                    String qualidText = visited.getQualid().print(getCursor());
                    // This is a plain text prefix test:
                    // com.fasterxml.jackson.module.scala.DefaultScalaModule matches, while
                    // com.fasterxml.jackson.databind.ObjectMapper does not.
                    if (qualidText.startsWith("com.fasterxml.jackson.module.scala")) {
                        // Returning null removes the import
                        return null;
                    }
                }
                return visited;
            }
        };
    }
}
