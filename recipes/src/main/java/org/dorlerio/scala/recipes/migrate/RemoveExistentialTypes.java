/*
 * Marks a whole Scala compilation unit when its printed source contains the text `forSome`, the
 * keyword of existential types. The check runs once per unit after its children are visited, so
 * the marker lands on the unit and not on the type itself.
 */
package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;
import org.dorlerio.scala.tree.S;

/**
 * Finds existential types (`forSome`) which were removed in Scala 3.
 * <p>
 * Existential types like `List[T] forSome { type T }` are no longer supported
 * and must be rewritten.
 */
public class RemoveExistentialTypes extends Recipe {

    @Getter
    final String displayName = "Remove existential types (removed in Scala 3)";

    @Getter
    final String description = "Finds existential types using `forSome` syntax. " +
               "Existential types were removed in Scala 3 and must be rewritten.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public S.CompilationUnit visitCompilationUnit(S.CompilationUnit cu, ExecutionContext ctx) {
                S.CompilationUnit c = super.visitCompilationUnit(cu, ctx);
                // printAll renders the entire unit, so `forSome` anywhere counts, including text
                // inside comments, strings or longer words such as `forSomething`.
                String source = c.printAll();
                if (source.contains("forSome")) {
                    return SearchResult.found(c, "Contains existential type (forSome) which was removed in Scala 3");
                }
                return c;
            }
        };
    }
}
