/*
 * Marks method declarations whose printed body matches any of three hardcoded-timeout shapes. It
 * reads the body as source text rather than walking its expressions.
 */
package org.dorlerio.scala.recipes.cleanup;

import java.util.regex.Pattern;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds hardcoded timeout values in Scala code and adds SearchResult markers.
 */
public class ExternalizeTimeout extends Recipe {

    @Getter
    final String displayName = "Externalize hardcoded timeouts";

    @Getter
    final String description = "Finds hardcoded timeout values such as `Duration(5, ...)`, `5.seconds`, or `Timeout(...)` with numeric literals. Consider making timeouts configurable.";

    /**
     * The three alternatives match, in order: "Duration(5," with a digit first argument; a number
     * followed by a time-unit suffix, such as "5.seconds" or "30 . millis"; and "Timeout(" with
     * any digit before the first closing parenthesis, such as "Timeout(10 seconds)".
     */
    private static final Pattern TIMEOUT_PATTERN = Pattern.compile(
            "Duration\\s*\\(\\s*\\d+\\s*,|" +
            "\\d+\\s*\\.\\s*(?:seconds|millis|milliseconds|minutes|hours|nanos|nanoseconds)|" +
            "Timeout\\s*\\([^)]*\\d+");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // Declarations without a body are skipped and returned as visited.
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    if (TIMEOUT_PATTERN.matcher(bodyText).find()) {
                        return SearchResult.found(m, "Hardcoded timeout; consider making configurable");
                    }
                }
                return m;
            }
        };
    }
}
