/*
 * Marks method declarations whose printed body has more than 20 non-blank lines between its first
 * '{' and its last '}'. The count is of text lines, not parsed statements.
 */
package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds methods with more than 20 statements and adds SearchResult markers.
 */
public class KeepMethodsShort extends Recipe {

    @Getter
    final String displayName = "Keep methods short (max 20 statements)";

    @Getter
    final String description = "Finds methods with more than 20 statements. Long methods are harder to understand and maintain; consider refactoring.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                if (method.getBody() != null) {
                    // Count statements by looking for newlines in the body
                    String text = method.getBody().print(getCursor());
                    // Strip outer braces and count content lines
                    int braceStart = text.indexOf('{');
                    // A body whose text has no '{' is returned unmarked.
                    if (braceStart < 0) return m;
                    int braceEnd = text.lastIndexOf('}');
                    // This also keeps substring from failing when the last '}' comes before the
                    // first '{'.
                    if (braceEnd <= braceStart) return m;
                    String body = text.substring(braceStart + 1, braceEnd);
                    int statementCount = 0;
                    // Example: "{\n  a()\n\n  b()\n}" leaves "\n  a()\n\n  b()\n", which splits
                    // into "", "  a()", "", "  b()", giving a count of 2. A call spread over three
                    // lines counts 3, and comment lines count too.
                    for (String line : body.split("\\n")) {
                        if (!StringUtils.isBlank(line)) {
                            statementCount++;
                        }
                    }
                    // 20 lines pass; 21 are marked.
                    if (statementCount > 20) {
                        return SearchResult.found(m, "Method has too many statements; consider refactoring");
                    }
                }
                return m;
            }
        };
    }
}
