/*
 * Marks class declarations whose body holds more than 30 direct statements. Each top-level entry
 * of the class body is counted once.
 */
package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds classes with more than 30 members and adds SearchResult markers.
 */
public class KeepClassesSmall extends Recipe {

    @Getter
    final String displayName = "Keep classes small (max 30 members)";

    @Getter
    final String description = "Finds classes with more than 30 members. Large classes are harder to maintain; consider splitting into smaller classes.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                // A declaration without a body is returned unmarked.
                if (cd.getBody() == null) {
                    return cd;
                }
                // Only direct statements count. Members of a nested class are counted for that
                // class, not its outer one, and the nested class itself adds one. Exactly 30
                // passes; 31 is marked.
                int memberCount = cd.getBody().getStatements().size();
                if (memberCount > 30) {
                    return SearchResult.found(cd, "Class has too many members; consider splitting");
                }
                return cd;
            }
        };
    }
}
