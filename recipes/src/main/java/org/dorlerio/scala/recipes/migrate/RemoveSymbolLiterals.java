package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds symbol literals (e.g., `'foo`) which were deprecated in Scala 2.13
 * and removed in Scala 3.
 * <p>
 * Use `Symbol("foo")` instead of `'foo`.
 */
public class RemoveSymbolLiterals extends Recipe {

    @Getter
    final String displayName = "Remove deprecated symbol literals";

    @Getter
    final String description = "Finds symbol literals like `'foo` which were deprecated in Scala 2.13 " +
               "and removed in Scala 3. Use `Symbol(\"foo\")` instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
                J.Identifier i = (J.Identifier) super.visitIdentifier(identifier, ctx);
                // Only a leading quote and a length of at least two are checked here, so a lone
                // `'` is ignored.
                String name = i.getSimpleName();
                // Symbol literals start with a single quote: 'foo
                // In the AST they might appear as J.Identifier with name starting with '
                if (name.length() >= 2 && name.charAt(0) == '\'') {
                    return SearchResult.found(i, "Symbol literals are deprecated in Scala 2.13+");
                }
                return i;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                // Trimmed so surrounding whitespace does not matter, but the entire remaining text
                // must be the symbol.
                String source = unknown.getSource().getText().trim();
                if (isSymbolLiteral(source)) {
                    return SearchResult.found(u, "Symbol literals are deprecated in Scala 2.13+");
                }
                return u;
            }

            // Accepts a quote, then a letter or `_`, then only letters, digits or `_` to the end.
            // `'foo_1` passes. `'1a`, `'foo bar` and the character literal `'a'` fail, the last on
            // its closing quote.
            private boolean isSymbolLiteral(String source) {
                if (source.length() >= 2 && source.charAt(0) == '\'') {
                    char second = source.charAt(1);
                    // A symbol literal is 'name where name is a valid identifier
                    if (Character.isLetter(second) || second == '_') {
                        // Check rest is identifier chars only
                        for (int i = 2; i < source.length(); i++) {
                            char c = source.charAt(i);
                            if (!Character.isLetterOrDigit(c) && c != '_') {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
