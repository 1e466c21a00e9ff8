/*
 * Marks Scala method declarations, and unknown nodes, whose text both contains an Action or
 * Action.async block opener and mentions Await.result. Method bodies are printed to text, while
 * unknown nodes are read from the source text they hold. Both feed the same isActionBlock test and
 * attach the same message, and nothing is rewritten.
 */
package org.dorlerio.scala.recipes.migrate.play;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds Play controller actions ({@code Action} or {@code Action.async} blocks) that use
 * {@code Await.result}, suggesting the use of {@code Action.async} with {@code Future}.
 */
public class UseAsyncPlayAction extends Recipe {
    @Override
    public String getDisplayName() {
        return "Use `Action.async` with `Future` instead of blocking";
    }

    @Override
    public String getDescription() {
        return "Finds Play controller actions (`Action {` or `Action.async {`) that contain " +
               "`Await.result` blocking calls. Blocking inside Play Actions can exhaust the " +
               "thread pool; use `Action.async` with `Future` instead.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J visited = super.visitMethodDeclaration(method, ctx);
                // Methods without a body are never marked. The body of the incoming method, not
                // the visited one, is printed.
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    // For example, a body printing as Action { Await.result(f, 5.seconds) } meets
                    // both tests, so the declaration is marked.
                    if (isActionBlock(bodyText) && bodyText.contains("Await.result")) {
                        return SearchResult.found(visited,
                            "Blocking inside Play Action; use Action.async with Future");
                    }
                }
                return visited;
            }

            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J visited = super.visitUnknown(unknown, ctx);
                String text = unknown.getSource().getText();
                if (isActionBlock(text) && text.contains("Await.result")) {
                    return SearchResult.found(visited,
                        "Blocking inside Play Action; use Action.async with Future");
                }
                return visited;
            }

            private boolean isActionBlock(String source) {
                // These are exact substrings, so the opener needs a single space before the brace
                // and Action{ does not count.
                return source.contains("Action {") || source.contains("Action.async {");
            }
        };
    }
}
