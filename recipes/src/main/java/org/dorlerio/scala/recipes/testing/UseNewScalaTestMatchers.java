/*
 * Rewrites imports of org.scalatest.Matchers and org.scalatest.ShouldMatchers to
 * org.scalatest.matchers.should.Matchers. Each import with a qualified name is printed and
 * compared exactly against the two old names. On a match its qualid is replaced by a chain built
 * from the existing scalatest segment plus three new segments.
 */
package org.dorlerio.scala.recipes.testing;

import java.util.Collections;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Replaces imports of {@code org.scalatest.Matchers} or {@code org.scalatest.ShouldMatchers}
 * with {@code org.scalatest.matchers.should.Matchers}.
 */
public class UseNewScalaTestMatchers extends Recipe {

    @Getter
    final String displayName = "Migrate to `org.scalatest.matchers.should.Matchers`";

    @Getter
    final String description = "Replaces imports of `org.scalatest.Matchers` or `org.scalatest.ShouldMatchers` " +
               "with `org.scalatest.matchers.should.Matchers`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                if (im.getQualid() == null) {
                    return im;
                }

                // The comparison uses the whole printed text, so only an exact match of one of the
                // two names is rewritten.
                String qualidText = im.getQualid().print(getCursor());
                if ("org.scalatest.Matchers".equals(qualidText) ||
                    "org.scalatest.ShouldMatchers".equals(qualidText)) {
                    return im.withQualid(buildNewQualid(im.getQualid()));
                }
                return im;
            }

            // For org.scalatest.ShouldMatchers, findSegment yields the org.scalatest node. It is
            // then extended to org.scalatest.matchers, to org.scalatest.matchers.should, and
            // finally to org.scalatest.matchers.should.Matchers, dropping the old last name. Only
            // the outermost node takes the old prefix, and none of the new nodes carries a type. A
            // qualid without a scalatest segment comes back unchanged.
            private J.FieldAccess buildNewQualid(J.FieldAccess qualid) {
                // Build: org.scalatest.matchers.should.Matchers
                J.FieldAccess scalatestFa = findSegment(qualid, "scalatest");
                if (scalatestFa == null) {
                    return qualid;
                }
                J.FieldAccess matchersFa = new J.FieldAccess(
                        Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                        scalatestFa,
                        new JLeftPadded<>(Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "matchers", null, null),
                                Markers.EMPTY),
                        null
                );
                J.FieldAccess shouldFa = new J.FieldAccess(
                        Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                        matchersFa,
                        new JLeftPadded<>(Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "should", null, null),
                                Markers.EMPTY),
                        null
                );
                return new J.FieldAccess(
                        Tree.randomId(), qualid.getPrefix(), Markers.EMPTY,
                        shouldFa,
                        new JLeftPadded<>(Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "Matchers", null, null),
                                Markers.EMPTY),
                        null
                );
            }

            // Searches from the rightmost segment leftward through nested field-access targets. It
            // stops with null at the first target that is not a field access.
            private J.FieldAccess findSegment(J.FieldAccess fa, String name) {
                if (fa.getName().getSimpleName().equals(name)) {
                    return fa;
                }
                if (fa.getTarget() instanceof J.FieldAccess) {
                    return findSegment((J.FieldAccess) fa.getTarget(), name);
                }
                return null;
            }
        };
    }
}
