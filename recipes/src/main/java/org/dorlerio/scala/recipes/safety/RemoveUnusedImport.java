package org.dorlerio.scala.recipes.safety;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Removes imports whose simple name does not appear elsewhere in the file.
 * This is an approximate heuristic and may produce false positives.
 */
public class RemoveUnusedImport extends Recipe {

    @Getter
    final String displayName = "Remove potentially unused imports (heuristic)";

    @Getter
    final String description = "Removes imports where the imported simple name does not appear in the rest of the file. " +
               "This is an approximate heuristic and may produce false positives.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                // An import without a qualid is left untouched.
                if (im.getQualid() == null) {
                    return im;
                }
                String simpleName = im.getQualid().getName().getSimpleName();
                // Wildcard imports have no single name to search for, so they are always kept.
                if ("_".equals(simpleName) || "*".equals(simpleName)) {
                    return im;
                }
                Tree root = getCursor().firstEnclosingOrThrow(SourceFile.class);
                // The whole file is printed once per import, so the cost grows with the number of
                // imports times the file size.
                String fullSource = root.print(getCursor().getParentOrThrow());
                // Simple check: does the import's simple name appear elsewhere in the file (besides the import line)?
                // Remove the import line itself for this check
                String bodyWithoutImports = removeImportLines(fullSource);
                // This is a substring test. `List` is found inside `ListBuffer`, so that import
                // stays. A name seen only in other import lines counts as unused. Returning null
                // deletes the import.
                if (!bodyWithoutImports.contains(simpleName)) {
                    return null; // Remove
                }
                return im;
            }

            // Drops every line whose trimmed text starts with "import ", wherever it appears in
            // the file.
            private String removeImportLines(String source) {
                // Simple approach: remove lines starting with "import "
                StringBuilder sb = new StringBuilder();
                for (String line : source.split("\n")) {
                    if (!line.trim().startsWith("import ")) {
                        sb.append(line).append('\n');
                    }
                }
                return sb.toString();
            }
        };
    }
}
