/*
 * Rewrites Scala imports of akka.actor.ActorSystem to akka.actor.typed.ActorSystem. visitImport
 * selects imports by their printed qualified name and passes that name to insertTypedSegment,
 * which rebuilds its target with a typed segment. All other imports pass through unchanged.
 */
package org.dorlerio.scala.recipes.migrate.akka;

import java.util.Collections;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Migrates imports from {@code akka.actor.ActorSystem} to
 * {@code akka.actor.typed.ActorSystem}.
 */
public class MigrateToTypedActorSystem extends Recipe {

    @Getter
    final String displayName = "Migrate `akka.actor.ActorSystem` to `akka.actor.typed.ActorSystem`";

    @Getter
    final String description = "Replaces the import `akka.actor.ActorSystem` with `akka.actor.typed.ActorSystem` " +
               "to migrate from the classic untyped actor system to Akka Typed.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The iso visitor keeps the node type, so the import needs no cast before withQualid is
        // called on it.
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                if (im.getQualid() == null) {
                    return im;
                }
                String qualidText = im.getQualid().print(getCursor());
                // Only the exact whole name matches, so akka.actor._ is not touched. A rewritten
                // import no longer equals this text, so a second run adds no second typed segment.
                if ("akka.actor.ActorSystem".equals(qualidText)) {
                    // Replace "akka.actor" with "akka.actor.typed"
                    return im.withQualid(insertTypedSegment(im.getQualid()));
                }
                return im;
            }

            // Wraps the existing target akka.actor in a new field access named typed, giving
            // akka.actor.typed. Empty spaces print no whitespace around the dot, and no type is
            // attached.
            private J.FieldAccess insertTypedSegment(J.FieldAccess qualid) {
                // qualid is akka.actor.ActorSystem
                // We need akka.actor.typed.ActorSystem
                // Navigate to the "akka.actor" part and insert "typed" before "ActorSystem"
                Expression actorTarget = qualid.getTarget();
                // Build: akka.actor.typed.ActorSystem
                J.FieldAccess typedFa = new J.FieldAccess(
                        Tree.randomId(),
                        Space.EMPTY,
                        Markers.EMPTY,
                        actorTarget,
                        new JLeftPadded<>(
                                Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "typed", null, null),
                                Markers.EMPTY),
                        null);
                // Keeping the ActorSystem name and swapping only the target gives
                // akka.actor.typed.ActorSystem.
                return qualid.withTarget(typedFa);
            }
        };
    }
}
