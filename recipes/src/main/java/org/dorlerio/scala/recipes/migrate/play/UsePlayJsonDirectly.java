/*
 * Marks Scala imports whose printed qualified name contains play.api.libs.json.Json, and method
 * declarations whose printed body mentions Json.parse or Json.toJson. The two hooks work
 * independently and attach the same message. An import and a method in one file can both be
 * marked, and no code is changed.
 */
package org.dorlerio.scala.recipes.migrate.play;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds usages of {@code play.api.libs.json.Json} and suggests using {@code JsValue} directly.
 */
public class UsePlayJsonDirectly extends Recipe {
    @Override
    public String getDisplayName() {
        return "Use Play JSON `JsValue` directly";
    }

    @Override
    public String getDescription() {
        return "Finds imports of `play.api.libs.json.Json` and usages of `Json.parse` or " +
               "`Json.toJson` that may rely on deprecated implicit conversions. " +
               "Consider using `play.api.libs.json.JsValue` directly.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = (J.Import) super.visitImport(importDecl, ctx);
                if (visited.getQualid() != null) {
                    String importText = visited.getQualid().print(getCursor());
                    // This is a substring test, so play.api.libs.json.Json._ matches as well as
                    // the plain name.
                    if (importText.contains("play.api.libs.json.Json")) {
                        return SearchResult.found(visited,
                            "Consider using play.api.libs.json.JsValue directly");
                    }
                }
                return visited;
            }

            @Override
            public J visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                J visited = super.visitMethodDeclaration(method, ctx);
                // Methods without a body are skipped, and one mark covers the whole declaration
                // however many calls its body holds.
                if (method.getBody() != null) {
                    String bodyText = method.getBody().print(getCursor());
                    // For example, a body containing Json.toJson(user) fails the first test but
                    // passes the second, so the method is marked.
                    if (bodyText.contains("Json.parse") || bodyText.contains("Json.toJson")) {
                        return SearchResult.found(visited,
                            "Consider using play.api.libs.json.JsValue directly");
                    }
                }
                return visited;
            }
        };
    }
}
