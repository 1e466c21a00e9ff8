/*
 * Marks import statements whose printed qualified name begins with com.typesafe.config, so a run
 * shows where that configuration package is imported. No code is rewritten.
 */
package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds imports of the Typesafe Config library (com.typesafe.config)
 * and adds SearchResult markers.
 */
public class InventoryTypesafeConfig extends Recipe {

    @Getter
    final String displayName = "Inventory Typesafe Config usage";

    @Getter
    final String description = "Finds imports of the Typesafe Config library (`com.typesafe.config`). " +
               "Use this recipe to inventory configuration library usage across a codebase.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                // A null qualified name skips the check and returns the import as visited.
                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // The prefix test is on raw text, so both "com.typesafe.config.ConfigFactory"
                    // and "com.typesafe.config._" match.
                    if (qualidText.startsWith("com.typesafe.config")) {
                        return SearchResult.found(im, "Typesafe Config detected");
                    }
                }
                return im;
            }
        };
    }
}
