/*
 * Marks Scala classes whose printed extends or implements clauses mention GlobalSettings, and
 * imports whose printed qualified name contains play.api.GlobalSettings, without changing either.
 * The visitor has two independent hooks: class declarations go through a private text test over
 * their supertype clauses, and imports through a direct substring test. Both attach a search
 * result with the same message to the node returned by the base visit, so the mark is added only
 * after that visit has finished.
 */
package org.dorlerio.scala.recipes.migrate.play;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds classes extending {@code GlobalSettings} or importing {@code play.api.GlobalSettings}.
 * In Play 2.6+, {@code GlobalSettings} is deprecated and replaced by dependency injection.
 */
public class MigratePlayGlobalSettings extends Recipe {
    @Override
    public String getDisplayName() {
        return "Migrate `GlobalSettings` to dependency injection (Play 2.6+)";
    }

    @Override
    public String getDescription() {
        return "Finds classes extending `GlobalSettings` and imports of `play.api.GlobalSettings`. " +
               "GlobalSettings is deprecated in Play 2.6+; use dependency injection instead.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.ClassDeclaration visited = super.visitClassDeclaration(classDecl, ctx);

                if (extendsGlobalSettings(visited)) {
                    return SearchResult.found(visited,
                        "GlobalSettings is deprecated in Play 2.6+; use dependency injection");
                }
                return visited;
            }

            // Returns true at the first clause whose printed text contains GlobalSettings
            // anywhere. A qualified play.api.GlobalSettings matches as well as the bare name, and
            // a class with neither clause returns false.
            private boolean extendsGlobalSettings(J.ClassDeclaration classDecl) {
                if (classDecl.getExtends() != null) {
                    String text = classDecl.getExtends().print(getCursor());
                    if (text.contains("GlobalSettings")) {
                        return true;
                    }
                }
                // Every implemented type is printed and tested in turn, stopping at the first
                // match.
                if (classDecl.getImplements() != null) {
                    for (TypeTree typeTree : classDecl.getImplements()) {
                        String text = typeTree.print(getCursor());
                        if (text.contains("GlobalSettings")) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = super.visitImport(importDecl, ctx);
                if (visited.getQualid() != null) {
                    String importText = visited.getQualid().print(getCursor());
                    // This is a substring test, so play.api.GlobalSettings matches whether or not
                    // more text follows it in the qualified name.
                    if (importText.contains("play.api.GlobalSettings")) {
                        return SearchResult.found(visited,
                            "GlobalSettings is deprecated in Play 2.6+; use dependency injection");
                    }
                }
                return visited;
            }
        };
    }
}
