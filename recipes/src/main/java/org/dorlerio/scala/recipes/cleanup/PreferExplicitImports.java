/*
 * Marks imports whose last qualified-name segment is a wildcard, either Scala's "_" or Java's "*".
 * Other imports are left unchanged.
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
 * Finds wildcard imports and adds SearchResult markers.
 * Detects `import foo._` (Scala) and `import foo.*` (Java style).
 */
public class PreferExplicitImports extends Recipe {

    @Getter
    final String displayName = "Prefer explicit imports over wildcards";

    @Getter
    final String description = "Finds wildcard imports (`import foo._` or `import foo.*`). " +
               "Explicit imports are generally preferred for clarity.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                // A null qualified name skips the check.
                if (im.getQualid() != null) {
                    // The name is read from the tree rather than printed. For example, "import
                    // scala.collection.mutable._" gives "_" here, while "import
                    // scala.collection.mutable.Map" gives "Map".
                    String lastSegment = im.getQualid().getName().getSimpleName();
                    // Both literals are compared with equals, so only a segment that is exactly
                    // one wildcard character matches.
                    if ("_".equals(lastSegment) || "*".equals(lastSegment)) {
                        return SearchResult.found(im, "Wildcard import");
                    }
                }
                return im;
            }
        };
    }
}
