/*
 * Marks method declarations whose printed body mentions assertEquals or an assert call containing
 * ==, suggesting ScalaTest matchers instead. The test is purely textual and runs after the
 * method's children are visited.
 */
package org.dorlerio.scala.recipes.testing;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds assert(x == y) and assertEquals patterns and suggests using ScalaTest matchers.
 */
public class UseScalaTestMatchers extends Recipe {

    @Getter
    final String displayName = "Use ScalaTest matchers instead of `assert(x == y)`";

    @Getter
    final String description = "Finds `assert(x == y)` patterns and `assertEquals` calls. " +
               "Consider using ScalaTest matchers: `x shouldBe y`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    // The (?s) flag lets the dot span newlines, and \b requires assert to start a
                    // word. So assert(a == b) and an assert call split across lines both match,
                    // while assertEquals is caught by the contains check.
                    if (bodyText.contains("assertEquals") || bodyText.matches("(?s).*\\bassert\\s*\\(.*==.*\\).*")) {
                        return SearchResult.found(m, "Consider using ScalaTest matchers: x shouldBe y");
                    }
                }
                return m;
            }
        };
    }
}
