/*
 * Marks each import whose printed qualified name contains org.specs2 with a message suggesting
 * ScalaTest or MUnit. Other imports, and imports without a qualified name, pass through unchanged.
 */
package org.dorlerio.scala.recipes.testing;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds specs2 imports and suggests migration to ScalaTest or MUnit.
 */
public class MigrateSpecs2 extends Recipe {

    @Getter
    final String displayName = "Migrate specs2 to ScalaTest or MUnit";

    @Getter
    final String description = "Finds imports of `org.specs2`. Consider migrating to ScalaTest or MUnit.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                if (im.getQualid() != null) {
                    // The qualified name is printed to text and tested as a substring, so
                    // org.specs2.mutable.Specification and org.specs2._ both match.
                    String qualidText = im.getQualid().print(getCursor());
                    if (qualidText.contains("org.specs2")) {
                        return SearchResult.found(im, "specs2 usage found; consider migrating to ScalaTest or MUnit");
                    }
                }
                return im;
            }
        };
    }
}
