/*
 * Marks variable declarations where a declared name, lowercased, contains a credential keyword and
 * that variable's initializer is a non-empty string literal. The visitor checks each named
 * variable in turn and marks the whole declaration on the first hit. Values produced by
 * expressions such as method calls are never marked, because only literals qualify.
 */
package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds variable declarations whose name contains credential-related keywords
 * (password, secret, token, apikey, api_key) and whose initializer is a
 * non-empty string literal.
 */
public class ExternalizeCredentials extends Recipe {

    @Getter
    final String displayName = "Externalize hardcoded credentials";

    @Getter
    final String description = "Finds variable declarations whose name contains credential-related keywords " +
               "(password, secret, token, apikey, api_key) with a non-empty string literal initializer. " +
               "Hardcoded credentials are a security risk.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);
                for (J.VariableDeclarations.NamedVariable namedVariable : v.getVariables()) {
                    // Lowercasing lets "dbPassword" match "password" and "apiKey" match "apikey".
                    String name = namedVariable.getSimpleName().toLowerCase();
                    if (isCredentialName(name) && isNonEmptyStringLiteral(namedVariable.getInitializer())) {
                        // A multi-variable declaration is marked once, and the loop stops at the
                        // first matching name.
                        return SearchResult.found(v, "Hardcoded credential found; use environment variables or secret management");
                    }
                }
                return v;
            }

            private boolean isCredentialName(String name) {
                return name.contains("password") ||
                       name.contains("secret") ||
                       name.contains("token") ||
                       name.contains("apikey") ||
                       name.contains("api_key");
            }

            private boolean isNonEmptyStringLiteral(Expression initializer) {
                // A missing (null) initializer and any non-literal expression both fail this
                // instanceof test.
                if (!(initializer instanceof J.Literal)) {
                    return false;
                }
                J.Literal lit = (J.Literal) initializer;
                Object value = lit.getValue();
                // Numeric and boolean literals are rejected, as is an empty string literal.
                return value instanceof String && !((String) value).isEmpty();
            }
        };
    }
}
