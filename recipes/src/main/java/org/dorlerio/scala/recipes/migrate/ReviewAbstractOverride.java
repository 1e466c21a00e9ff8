/*
 * Flags Scala declarations that combine `abstract` and `override`, the stackable-trait pattern,
 * with a search-result marker for Scala 3 review. Method and variable declarations go through
 * hasAbstractOverride, which scans their modifier lists. Unparsed Unknown nodes are matched by
 * their leading source text instead. Each visit method calls super first, so nested declarations
 * are checked before their parent is marked.
 */
package org.dorlerio.scala.recipes.migrate;

import java.util.List;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds methods or fields with `abstract override` modifiers (stackable trait pattern).
 * <p>
 * In Scala 3, `abstract override` combinations may need review.
 */
public class ReviewAbstractOverride extends Recipe {

    @Getter
    final String displayName = "Review abstract override for Scala 3";

    @Getter
    final String description = "Finds methods or fields with both `abstract` and `override` modifiers. " +
               "The stackable trait pattern using `abstract override` may need review for Scala 3.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // The modifiers are read from the incoming method and not the visited copy m, but
                // the marker is placed on m.
                if (hasAbstractOverride(method.getModifiers())) {
                    return SearchResult.found(m, "abstract override (stackable trait pattern) may need review for Scala 3");
                }
                return m;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String source = unknown.getSource().getText().trim();
                // Only these two exact prefixes with single spaces match. `abstract  override def`
                // with a double space is not marked here, and neither is a `val` or `var`
                // declaration.
                if (source.startsWith("abstract override def ") || source.startsWith("override abstract def ")) {
                    return SearchResult.found(u, "abstract override (stackable trait pattern) may need review for Scala 3");
                }
                return u;
            }

            @Override
            public J visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);
                // Unlike the method case, the modifiers here are read from the visited copy v.
                if (hasAbstractOverride(v.getModifiers())) {
                    return SearchResult.found(v, "abstract override (stackable trait pattern) may need review for Scala 3");
                }
                return v;
            }

            // Both flags are gathered across the whole list, so `abstract override` and `override
            // abstract` both return true. `abstract` is recognised by its Abstract modifier type,
            // while `override` must be a LanguageExtension with that keyword. An empty list
            // returns false.
            private boolean hasAbstractOverride(List<J.Modifier> modifiers) {
                boolean hasAbstract = false;
                boolean hasOverride = false;
                for (J.Modifier mod : modifiers) {
                    if (mod.getType() == J.Modifier.Type.Abstract) {
                        hasAbstract = true;
                    }
                    if (mod.getType() == J.Modifier.Type.LanguageExtension &&
                        "override".equals(mod.getKeyword())) {
                        hasOverride = true;
                    }
                }
                return hasAbstract && hasOverride;
            }
        };
    }
}
