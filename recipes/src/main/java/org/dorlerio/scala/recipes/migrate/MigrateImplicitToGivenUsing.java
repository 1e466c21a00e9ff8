/*
 * Marks Scala nodes that carry the `implicit` keyword with a search-result marker suggesting
 * `given`/`using`. The visitor from getVisitor checks three node kinds. Method and variable
 * declarations are checked by their modifiers, where the keyword appears as a LanguageExtension
 * modifier. Unparsed Unknown nodes are checked by a whole-word match on their source text. Each
 * override visits children first and then marks the node it got back.
 */
package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds `implicit def` and `implicit parameter` usages that should be migrated
 * to `given`/`using` syntax in Scala 3.
 * <p>
 * In Scala 3:
 * <ul>
 *   <li>`implicit def` becomes `given`</li>
 *   <li>`implicit` parameters become `using`</li>
 * </ul>
 */
public class MigrateImplicitToGivenUsing extends Recipe {

    @Getter
    final String displayName = "Migrate `implicit` to `given`/`using` (Scala 3)";

    @Getter
    final String description = "Finds `implicit` keyword usage on methods and parameters. " +
               "In Scala 3, `implicit` is replaced with `given`/`using`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Children are visited first, so nested declarations get their own markers. The
                // modifiers are then read from the incoming method, while the marker goes on the
                // visited result m.
                J m = super.visitMethodDeclaration(method, ctx);
                // Check if modifiers include `implicit`
                for (J.Modifier mod : method.getModifiers()) {
                    // Only a LanguageExtension modifier whose keyword is exactly `implicit`
                    // counts, and the loop returns at the first match, so a declaration gets at
                    // most one marker.
                    if (mod.getType() == J.Modifier.Type.LanguageExtension &&
                        "implicit".equals(mod.getKeyword())) {
                        return SearchResult.found(m, "Consider migrating to given/using (Scala 3)");
                    }
                }
                return m;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String source = unknown.getSource().getText().trim();
                // Look for implicit in source
                if (source.matches("(?s).*\\bimplicit\\b.*")) {
                    return SearchResult.found(u, "Consider migrating to given/using (Scala 3)");
                }
                return u;
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable,
                                                                     ExecutionContext ctx) {
                J.VariableDeclarations v = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);
                for (J.Modifier mod : v.getModifiers()) {
                    if (mod.getType() == J.Modifier.Type.LanguageExtension &&
                        "implicit".equals(mod.getKeyword())) {
                        return SearchResult.found(v, "Consider migrating to given/using (Scala 3)");
                    }
                }
                return v;
            }
        };
    }
}
