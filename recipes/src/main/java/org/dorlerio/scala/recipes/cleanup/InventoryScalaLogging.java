/*
 * Marks import statements whose printed qualified name starts with the com.typesafe.scalalogging
 * package prefix. Every other import passes through unchanged. It only inventories usage and
 * rewrites nothing.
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
 * Finds imports of the Typesafe scala-logging library
 * (com.typesafe.scalalogging) and adds SearchResult markers.
 */
public class InventoryScalaLogging extends Recipe {

    @Getter
    final String displayName = "Inventory scala-logging usage";

    @Getter
    final String description = "Finds imports of the Typesafe scala-logging library (`com.typesafe.scalalogging`). " +
               "Use this recipe to inventory logging framework usage across a codebase.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                // The super call visits the import's children first, and the marker wraps that
                // result.
                J.Import im = super.visitImport(importDecl, ctx);
                // Imports without a qualified name are passed through.
                if (im.getQualid() != null) {
                    // Printing turns the qualified name back into its dotted source path for the
                    // prefix test; for example, "com.typesafe.scalalogging.LazyLogging" passes.
                    String qualidText = im.getQualid().print(getCursor());
                    if (qualidText.startsWith("com.typesafe.scalalogging")) {
                        return SearchResult.found(im, "scala-logging (Typesafe) detected");
                    }
                }
                return im;
            }
        };
    }
}
