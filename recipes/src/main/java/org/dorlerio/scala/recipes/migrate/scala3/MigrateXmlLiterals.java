/*
 * Marks Scala code related to XML literals so it can be migrated by hand, and rewrites nothing.
 * Two independent hooks share one message. One scans the raw text of nodes the parser kept as
 * unknown for fully qualified scala.xml node class names. The other tests the printed path of each
 * import. Both run the base visit first, so children are visited before the current node is tested
 * and marked.
 */
package org.dorlerio.scala.recipes.migrate.scala3;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Finds XML literal usage in Scala code.
 * XML literals were removed in Scala 3; use scala-xml library string interpolation instead.
 */
public class MigrateXmlLiterals extends Recipe {

    @Getter
    final String displayName = "Migrate XML literals to scala-xml interpolation";

    @Getter
    final String description = "Finds XML literal usage in Scala code. " +
               "XML literals were removed in Scala 3; use scala-xml library string interpolation instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitUnknown(J.Unknown unknown, ExecutionContext ctx) {
                J u = super.visitUnknown(unknown, ctx);
                // The raw source comes from the unknown node as parsed, and any one of the three
                // substrings is enough to mark the whole node.
                String source = unknown.getSource().getText();

                if (source.contains("_root_.scala.xml.Elem") ||
                    source.contains("_root_.scala.xml.Text") ||
                    source.contains("_root_.scala.xml.UnprefixedAttribute")) {
                    return SearchResult.found(u, "XML literals removed in Scala 3; use scala-xml library string interpolation");
                }
                return u;
            }

            @Override
            public J visitImport(J.Import _import, ExecutionContext ctx) {
                // The cast assumes the base visit returns an import when given an import.
                J.Import im = (J.Import) super.visitImport(_import, ctx);

                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // A prefix test, so `scala.xml._` and `scala.xml.Elem` are both marked.
                    if (qualidText.startsWith("scala.xml")) {
                        return SearchResult.found(im, "XML literals removed in Scala 3; use scala-xml library string interpolation");
                    }
                }
                return im;
            }
        };
    }
}
