/*
 * Marks imports whose printed qualified name starts with either of two Log4j package prefixes, as
 * a reminder to check the library version. Nothing is rewritten, and other imports pass through
 * unchanged.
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
 * Finds Log4j imports and adds a SearchResult marker as a reminder to ensure
 * the version is patched against CVE-2021-44228.
 */
public class PatchLog4j extends Recipe {

    @Getter
    final String displayName = "Ensure Log4j is patched against CVE-2021-44228";

    @Getter
    final String description = "Finds imports of Log4j 1.x (`org.apache.log4j`) or Log4j 2.x (`org.apache.logging.log4j`). " +
               "Ensure your Log4j version is patched against CVE-2021-44228.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                if (im.getQualid() != null) {
                    // Printing gives the dotted path as source text, so the test needs no type
                    // information.
                    String qualidText = im.getQualid().print(getCursor());
                    // Per the description, the first prefix covers the 1.x package and the second
                    // covers the 2.x package; for example, "org.apache.logging.log4j.LogManager"
                    // matches the second.
                    if (qualidText.startsWith("org.apache.log4j") ||
                        qualidText.startsWith("org.apache.logging.log4j")) {
                        return SearchResult.found(im, "Log4j found; ensure version is patched against CVE-2021-44228");
                    }
                }
                return im;
            }
        };
    }
}
