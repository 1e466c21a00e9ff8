/*
 * Flags imports that enable auto-tupling and leaves the code unchanged, so the call sites that
 * depend on it must be rewritten by hand. The import visitor runs the base visit first, then
 * prints the import path with the current cursor and tests it as plain text.
 */
package org.dorlerio.scala.recipes.migrate.scala3;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds imports of `scala.language.autoTupling`.
 * Auto-tupling is not available in Scala 3 and code relying on it must be rewritten.
 */
public class RemoveAutoTupling extends Recipe {

    @Getter
    final String displayName = "Remove auto-tupling (not available in Scala 3)";

    @Getter
    final String description = "Finds imports of `scala.language.autoTupling`. " +
               "Auto-tupling is not available in Scala 3 and code relying on it must be rewritten.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = super.visitImport(_import, ctx);

                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // A substring test, so any printed path containing
                    // `scala.language.autoTupling` is marked; only the import itself carries the
                    // marker, not the code that relies on it.
                    if (qualidText.contains("scala.language.autoTupling")) {
                        return SearchResult.found(im, "Auto-tupling import found; auto-tupling is not available in Scala 3");
                    }
                }

                return im;
            }
        };
    }
}
