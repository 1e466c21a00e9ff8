/*
 * Marks Scala code that builds SQL from string text, using three checks on printed source. A whole
 * method is marked when its body text contains a SQL pattern. A variable initializer is marked
 * when its text starts with one, and an unmodelled node when its source starts with one.
 */
package org.dorlerio.scala.recipes.migrate.database;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds raw SQL string patterns (such as {@code sql"..."}) that may be SQL
 * injection vulnerabilities if string interpolation is used.
 * <p>
 * Parameterized queries should be used instead. This recipe marks raw SQL
 * patterns for review.
 */
public class SecureSqlQueries extends Recipe {

    @Getter
    final String displayName = "Ensure parameterized SQL queries";

    @Getter
    final String description = "Finds raw SQL string patterns such as `sql\"...\"`, `SQL(...)`, or `s\"SELECT...\"`. " +
               "Ensure parameterized queries are used to prevent SQL injection.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // super runs first, so initializers inside the body may already carry their own
                // marker from visitVariableDeclarations before the method itself is marked as
                // well.
                J m = super.visitMethodDeclaration(method, ctx);
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    // This is a substring search, so a body holding sql" or SQL( anywhere, in any
                    // statement, marks the whole method.
                    if (containsSqlPattern(bodyText)) {
                        return SearchResult.found(m,
                            "SQL string found; ensure parameterized queries are used to prevent injection");
                    }
                }
                return m;
            }

            @Override
            public J visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);
                // Mark SQL string interpolations in field/variable declarations
                return v.withVariables(ListUtils.map(v.getVariables(), variable -> {
                    Expression init = variable.getInitializer();
                    // An initializer that already carries a SearchResult is skipped, so a repeated
                    // visit does not stack a second marker on it.
                    if (init != null && !init.getMarkers().findFirst(SearchResult.class).isPresent()) {
                        // Trimming matters because a prefix test follows. For val q = s"SELECT *
                        // FROM t WHERE id = $id", the initializer text begins with s"SELECT and is
                        // marked.
                        String initText = init.print(getCursor()).trim();
                        // SQL( is not among these prefixes, so val r = SQL("...") is left to the
                        // enclosing method's check.
                        if (isSqlStringInterpolation(initText)) {
                            return variable.withInitializer(
                                SearchResult.found(init,
                                    "SQL string found; ensure parameterized queries are used to prevent injection"));
                        }
                    }
                    return variable;
                }));
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                // An unknown node keeps raw source text that the parser did not model, and the
                // trimmed text is tested by prefix.
                String source = unknown.getSource().getText().trim();
                if (isSqlStringPattern(source)) {
                    return SearchResult.found(u,
                        "SQL string found; ensure parameterized queries are used to prevent injection");
                }
                return u;
            }

            // Only upper-case SELECT or lower-case select after s" counts, so s"Select ... matches
            // none of these checks.
            private boolean containsSqlPattern(String text) {
                return text.contains("sql\"") ||
                       text.contains("SQL(") ||
                       text.contains("s\"SELECT") ||
                       text.contains("s\"select");
            }

            private boolean isSqlStringInterpolation(String text) {
                return text.startsWith("sql\"") ||
                       text.startsWith("s\"SELECT") ||
                       text.startsWith("s\"select");
            }

            // This is the prefix form of all four containsSqlPattern texts, used where the text is
            // the whole expression.
            private boolean isSqlStringPattern(String source) {
                return source.startsWith("sql\"") ||
                       source.startsWith("SQL(") ||
                       source.startsWith("s\"SELECT") ||
                       source.startsWith("s\"select");
            }
        };
    }
}
