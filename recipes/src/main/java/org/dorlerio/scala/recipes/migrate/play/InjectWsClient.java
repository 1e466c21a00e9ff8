package org.dorlerio.scala.recipes.migrate.play;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds imports of the deprecated {@code play.api.libs.ws.WS} object and suggests
 * injecting {@code WSClient} instead.
 */
public class InjectWsClient extends Recipe {
    @Override
    public String getDisplayName() {
        return "Inject `WSClient` instead of using deprecated `WS`";
    }

    @Override
    public String getDescription() {
        return "Finds imports of the deprecated `play.api.libs.ws.WS` object. In Play 2.6+, " +
               "`WS` was deprecated; inject `WSClient` instead.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import visited = super.visitImport(importDecl, ctx);
                if (visited.getQualid() != null) {
                    String importText = visited.getQualid().print(getCursor());
                    // The WS object itself or a member of it. `play.api.libs.ws.WSClient`,
                    // `WSRequest` and `WSResponse` only share the letters and are not marked.
                    if (importText.equals("play.api.libs.ws.WS") ||
                        importText.startsWith("play.api.libs.ws.WS.")) {
                        // The import is kept and only carries a marker.
                        return SearchResult.found(visited,
                            "play.api.libs.ws.WS is deprecated; inject WSClient instead");
                    }
                }
                return visited;
            }
        };
    }
}
