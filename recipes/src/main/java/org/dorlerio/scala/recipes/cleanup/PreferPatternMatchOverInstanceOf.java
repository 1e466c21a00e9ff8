/*
 * Reports a Scala method whose printed body text has an if condition testing isInstanceOf followed
 * later by asInstanceOf. The check works on text: the body is printed and searched with one
 * regular expression, and on a hit the whole method gets a SearchResult marker. No code is
 * changed.
 */
package org.dorlerio.scala.recipes.cleanup;

import java.util.regex.Pattern;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds {@code if} statements that check {@code isInstanceOf} in the condition
 * and use {@code asInstanceOf} in the then-part. These should be replaced with
 * pattern matching for idiomatic Scala.
 */
public class PreferPatternMatchOverInstanceOf extends Recipe {

    /**
     * DOTALL lets each .* cross newlines, so the asInstanceOf may sit anywhere after the condition
     * in the body text. For example, if (x.isInstanceOf[Foo]) followed two lines later by
     * x.asInstanceOf[Foo] matches.
     */
    private static final Pattern IS_THEN_AS_PATTERN = Pattern.compile(
            "if\\s*\\(.*\\.isInstanceOf\\[.*]\\)" +
            ".*" +
            "\\.asInstanceOf\\[",
            Pattern.DOTALL
    );

    @Override
    public String getDisplayName() {
        return "Prefer pattern matching over `isInstanceOf`/`asInstanceOf` chains";
    }

    @Override
    public String getDescription() {
        return "Finds `if` statements that check `isInstanceOf` in the condition " +
                "and use `asInstanceOf` in the then-part. " +
                "Replace with pattern matching for idiomatic Scala.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // A method with no body, such as an abstract def, is skipped.
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    if (IS_THEN_AS_PATTERN.matcher(bodyText).find()) {
                        return SearchResult.found(m, "Consider using pattern matching instead of isInstanceOf/asInstanceOf chain");
                    }
                }
                return m;
            }
        };
    }
}
