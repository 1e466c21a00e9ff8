package org.dorlerio.scala.recipes.migrate;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds `_` used as a wildcard type parameter (e.g., `List[_]`) that should
 * be `?` in Scala 3.
 * <p>
 * In Scala 2, `List[_]` uses `_` as a wildcard.
 * In Scala 3, the syntax for wildcard types changed from `_` to `?`.
 */
public class UseQuestionMarkWildcard extends Recipe {

    @Getter
    final String displayName = "Use `?` instead of `_` for wildcard types (Scala 3)";

    @Getter
    final String description = "Finds usage of `_` as a wildcard type in type parameters (e.g., `List[_]`). " +
               "In Scala 3, the wildcard type syntax changed from `_` to `?`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J.MethodDeclaration md = (J.MethodDeclaration) super.visitMethodDeclaration(method, ctx);
                // Check parameter types for `_` wildcard
                AtomicBoolean found = new AtomicBoolean();
                // A separate visitor walks the parameter subtree. The AtomicBoolean is passed
                // along as shared state and holds the result once the walk returns.
                new TreeVisitor<Tree, AtomicBoolean>() {
                    @Override
                    public Tree visit(Tree tree, AtomicBoolean flag) {
                        // Once the flag is set, no further nodes are descended into, and null
                        // children are passed back unchanged.
                        if (!flag.get() && tree != null) {
                            if (tree instanceof J.ParameterizedType) {
                                J.ParameterizedType pt = (J.ParameterizedType) tree;
                                if (pt.getTypeParameters() != null) {
                                    for (Expression arg : pt.getTypeParameters()) {
                                        // Only direct type arguments that are identifiers named
                                        // exactly `_` count, as in `List[_]`.
                                        if (arg instanceof J.Identifier && "_".equals(((J.Identifier) arg).getSimpleName())) {
                                            flag.set(true);
                                            return tree;
                                        }
                                    }
                                }
                            }
                            // There is no match at this node, so its children are searched.
                            return super.visit(tree, flag);
                        }
                        return tree;
                    }
                }.visit(md.getParameters(), found);

                // Only the parameter list is walked; return types and bodies do not lead to a
                // marker here.
                if (found.get()) {
                    return SearchResult.found(md, "Use ? instead of _ for wildcard types in Scala 3");
                }
                return md;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String source = unknown.getSource().getText();
                // Check for type parameter wildcards like [_] or [_ <: Something]
                if (containsWildcardTypeArg(source)) {
                    return SearchResult.found(u, "Use ? instead of _ for wildcard types in Scala 3");
                }
                return u;
            }

            // Pairs each `[` with the next `]` and tests the text between them. `Map[_, Int]`,
            // `List[_ <: AnyVal]` and `Option[List[_]]` are found. Bounds match only with a space
            // before `<:` or `>:`.
            private boolean containsWildcardTypeArg(String source) {
                // Look for `_` inside square brackets
                int idx = 0;
                while ((idx = source.indexOf('[', idx)) >= 0) {
                    int closeIdx = source.indexOf(']', idx);
                    // An unclosed bracket ends the scan with false.
                    if (closeIdx < 0) break;
                    String inside = source.substring(idx + 1, closeIdx).trim();
                    // Check for bare _ or _ <: Something or _ >: Something
                    if ("_".equals(inside)) return true;
                    if (inside.startsWith("_") && inside.length() > 1 &&
                        (inside.startsWith("_ <:") || inside.startsWith("_ >:"))) {
                        return true;
                    }
                    // Also handle multiple type params where any is _
                    String[] parts = inside.split(",");
                    for (String part : parts) {
                        if ("_".equals(part.trim())) return true;
                    }
                    // The scan resumes after this `[`, so a nested `[` is paired with the `]` too.
                    idx = idx + 1;
                }
                return false;
            }
        };
    }
}
