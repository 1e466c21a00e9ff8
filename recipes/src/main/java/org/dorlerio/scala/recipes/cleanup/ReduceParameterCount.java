package org.dorlerio.scala.recipes.cleanup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds {@code def} methods with more than 5 parameters.
 * Long parameter lists hurt readability; consider using a case class.
 */
public class ReduceParameterCount extends Recipe {

    /**
     * Group 1 holds the text from the first "(" after "def name" and its type parameters, if any,
     * to the next ")". That is only the first parameter list, and it ends early at any ")" inside
     * it.
     */
    private static final Pattern PARAM_LIST_PATTERN = Pattern.compile(
            "def\\s+\\w+(?:\\[.*?\\])?\\(([^)]*)\\)"
    );

    @Override
    public String getDisplayName() {
        return "Reduce parameter count (max 5 parameters)";
    }

    @Override
    public String getDescription() {
        return "Finds `def` methods with more than 5 parameters. " +
                "Long parameter lists hurt readability; consider using a case class.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                String text = method.print(getCursor()).trim();
                return checkParameterCount(m, text);
            }

            // Source the parser could not model arrives as Unknown nodes. Their raw text gets the
            // same parameter check.
            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String text = unknown.getSource().getText();
                return checkParameterCount(u, text);
            }

            private J checkParameterCount(J node, String text) {
                Matcher matcher = PARAM_LIST_PATTERN.matcher(text);
                // The match must be the first def, not one nested in a parameterless method's body.
                if (matcher.find() && !text.substring(0, matcher.start()).contains("def ")) {
                    // An empty list such as "()" gives an empty string and is never flagged.
                    String params = matcher.group(1).trim();
                    if (!params.isEmpty()) {
                        // Parameters are counted as commas plus one: "a: Int, b: Int" gives 2.
                        // Commas inside type arguments count too, so "m: Map[K, V]" adds one.
                        int paramCount = 1;
                        for (int i = 0; i < params.length(); i++) {
                            if (params.charAt(i) == ',') paramCount++;
                        }
                        // Six or more counted parameters are flagged.
                        if (paramCount > 5) {
                            return SearchResult.found(node, "Method has too many parameters; consider using a case class");
                        }
                    }
                }
                return node;
            }
        };
    }
}
