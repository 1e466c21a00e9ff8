/*
 * Marks Scala imports that point to Cats Effect 2 with a search-result marker, leaving the code
 * itself unchanged. An import whose printed name contains cats.effect.ContextShift or
 * cats.effect.Timer is flagged at once. An import naming cats.effect.IO is flagged only when the
 * printed text of the whole enclosing source file lacks "cats.effect.unsafe". So the same IO
 * import can pass in one file and be flagged in another.
 */
package org.dorlerio.scala.recipes.migrate.ecosystem;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

public class MigrateCatsEffect2To3 extends Recipe {

    @Getter
    final String displayName = "Migrate Cats Effect 2 to Cats Effect 3";

    @Getter
    final String description = "Finds Cats Effect 2 imports by detecting `cats.effect.IO` without `cats.effect.unsafe`, " +
            "or CE2-specific types like `ContextShift` and `Timer`. Consider migrating to Cats Effect 3.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import _import, ExecutionContext ctx) {
                J.Import im = super.visitImport(_import, ctx);
                // Imports without a qualified name have nothing to print or match, so they pass
                // through as visited.
                if (im.getQualid() == null) {
                    return im;
                }
                String qualidText = im.getQualid().print(getCursor());
                if (qualidText.contains("cats.effect.ContextShift") ||
                        qualidText.contains("cats.effect.Timer")) {
                    return SearchResult.found(im, "Cats Effect 2 detected; consider migrating to Cats Effect 3");
                }
                if (qualidText.contains("cats.effect.IO")) {
                    // Check if the source file uses cats.effect.unsafe (CE3 marker)
                    SourceFile root = getCursor().firstEnclosingOrThrow(SourceFile.class);
                    // The whole source file is reprinted once for every IO import visited, with
                    // the parent cursor as printing context, so a file with several such imports
                    // pays that cost each time.
                    String fullSource = root.print(getCursor().getParentOrThrow());
                    if (!fullSource.contains("cats.effect.unsafe")) {
                        return SearchResult.found(im, "Cats Effect 2 detected; consider migrating to Cats Effect 3");
                    }
                }
                return im;
            }
        };
    }
}
