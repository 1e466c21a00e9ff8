/*
 * Adds a search-result marker to any Scala import whose printed qualified name contains
 * "io.circe.generic.auto", leaving the import in place. Because the test is a substring match
 * rather than a prefix or exact match, longer names that embed that text, such as an import of a
 * member under it, are marked as well.
 */
package org.dorlerio.scala.recipes.migrate.ecosystem;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

public class UseCirceDerivation extends Recipe {

    @Getter
    final String displayName = "Use circe `derives` for Scala 3";

    @Getter
    final String description = "Finds imports of `io.circe.generic.auto` which uses Shapeless-based automatic derivation. " +
            "In Scala 3, consider using `derives` syntax for codec derivation instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import _import, ExecutionContext ctx) {
                // Marking the already-visited import keeps any changes the parent visit made to
                // its children.
                J.Import im = super.visitImport(_import, ctx);
                // An import with a null qualified name skips the check and is returned unchanged.
                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    if (qualidText.contains("io.circe.generic.auto")) {
                        return SearchResult.found(im, "circe generic auto derivation; consider using derives for Scala 3");
                    }
                }
                return im;
            }
        };
    }
}
