/*
 * Marks each Scala import whose printed qualified name starts with "akka.http" with a
 * search-result marker that names Pekko HTTP as the replacement; the import text itself is not
 * rewritten. Imports already under org.apache.pekko.http do not start with that prefix and so are
 * never marked.
 */
package org.dorlerio.scala.recipes.migrate.http;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

public class MigrateAkkaHttpToPekko extends Recipe {

    @Getter
    final String displayName = "Find Akka HTTP imports to migrate to Apache Pekko";

    @Getter
    final String description = "Finds imports starting with `akka.http`. Akka HTTP should be migrated to Apache Pekko HTTP (`org.apache.pekko.http`), " +
            "the community-maintained fork.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = super.visitImport(_import, ctx);
                // Imports lacking a qualified name are returned as visited.
                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // The prefix has no trailing dot, so both akka.http.scaladsl.Http and a name
                    // like akka.httpx.Foo would be marked.
                    if (qualidText.startsWith("akka.http")) {
                        return SearchResult.found(im, "Akka HTTP found; migrate to Apache Pekko HTTP (org.apache.pekko.http)");
                    }
                }
                return im;
            }
        };
    }
}
