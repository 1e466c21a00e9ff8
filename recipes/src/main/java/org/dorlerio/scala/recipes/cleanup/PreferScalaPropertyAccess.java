/*
 * Reports Scala method declarations that look like Java getters. Each method is printed and its
 * text is searched with a regular expression, and a hit puts a SearchResult marker on the method.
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
 * Finds Java-style getter methods ({@code getName}, {@code getValue}, etc.)
 * that could be replaced with Scala-style property access.
 */
public class PreferScalaPropertyAccess extends Recipe {

    /**
     * Matches def, whitespace, get plus an uppercase letter, then an empty parameter list. def
     * getName() matches, while def getname(), def getName and def getName(x: Int) do not.
     */
    private static final Pattern GETTER_PATTERN = Pattern.compile(
            "def\\s+get[A-Z]\\w*\\s*\\(\\s*\\)"
    );

    @Override
    public String getDisplayName() {
        return "Prefer Scala-style property access over Java getters";
    }

    @Override
    public String getDescription() {
        return "Finds Java-style getter methods (`getName`, `getValue`, etc.) " +
                "that could be replaced with Scala-style property access.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                String text = method.print(getCursor()).trim();
                // find is not anchored and the text includes the body, so a matching nested def
                // inside the method marks the outer method as well.
                if (GETTER_PATTERN.matcher(text).find()) {
                    return SearchResult.found(m, "Consider using Scala-style property access instead of Java getters");
                }
                return m;
            }
        };
    }
}
