package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds deprecated procedure syntax where methods lose their return type
 * and `=` sign but still have a body block.
 * <p>
 * For example: `def foo { ... }` instead of `def foo(): Unit = { ... }`.
 * This syntax was deprecated in Scala 2.13 and removed in Scala 3.
 */
public class MigrateProcedureSyntax extends Recipe {

    @Getter
    final String displayName = "Migrate deprecated procedure syntax";

    @Getter
    final String description = "Finds method declarations that use deprecated Scala procedure syntax " +
               "(methods with a body block but no explicit return type or `=` sign). " +
               "Procedure syntax was deprecated in Scala 2.13 and removed in Scala 3.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J m = super.visitMethodDeclaration(method, ctx);
                // Procedure syntax: method has a body but no return type expression
                // and the source doesn't contain `=`
                if (method.getBody() != null && method.getReturnTypeExpression() == null) {
                    // Check source to ensure there's no `=` before the body
                    String printed = method.print(getCursor());
                    // Only the first `{` in the printed method is examined. For `def foo {
                    // println(1) }` the text before it is `def foo`, so it is flagged, while `def
                    // foo = { ... }` and `def foo = xs.map { ... }` are not.
                    if (isProcedureSyntax(printed)) {
                        return SearchResult.found(m, "Procedure syntax is deprecated in Scala 2.13+");
                    }
                }
                return m;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                String source = unknown.getSource().getText().trim();
                // Unparsed text can be any construct with braces, such as `class A {`, so only
                // text starting with `def ` is tested.
                if (source.startsWith("def ") && isProcedureSyntax(source)) {
                    return SearchResult.found(u, "Procedure syntax is deprecated in Scala 2.13+");
                }
                return u;
            }

            // True when a `{` exists and the text before the first one has no `=` outside its
            // parentheses.
            private boolean isProcedureSyntax(String source) {
                // Simple heuristic: a `{` that is not preceded by `=` is procedure syntax
                int braceIdx = source.indexOf('{');
                // With no brace there is no block body, so `def foo = 1` is never reported.
                if (braceIdx < 0) {
                    return false;
                }
                // Trimming lets any whitespace or newline sit between `=` and `{`.
                String beforeBrace = source.substring(0, braceIdx).trim();
                // The key is there's no `=` before `{`; one in a default argument does not count
                return !beforeBrace.replaceAll("\\((?:[^()]|\\([^()]*\\))*\\)", "").contains("=");
            }
        };
    }
}
