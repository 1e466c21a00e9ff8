package org.dorlerio.scala.recipes.migrate.akka;

import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Prepares classic untyped Akka actors built on {@code akka.actor.Actor} for
 * migration to the Akka Typed {@code Behavior} API.
 * <p>
 * This recipe:
 * <ul>
 *   <li>removes imports of {@code akka.actor.Actor} (but not {@code ActorSystem} or {@code ActorRef})</li>
 *   <li>marks classes whose extends clause mentions {@code Actor}</li>
 * </ul>
 */
public class MigrateToTypedActor extends Recipe {

    private static final Pattern ACTOR_PATTERN = Pattern.compile("\\b(Untyped)?Actor\\b");

    @Getter
    final String displayName = "Migrate classic Actor to Akka Typed Behavior";

    @Getter
    final String description = "Removes `akka.actor.Actor` imports and marks classes extending `Actor` or `UntypedActor` " +
               "from classic Akka for migration to Akka Typed `Behavior`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Children are visited first, so the marker is attached to the already-visited
                // declaration.
                J.ClassDeclaration cd = (J.ClassDeclaration) super.visitClassDeclaration(classDecl, ctx);
                if (cd.getExtends() != null) {
                    String extendsText = cd.getExtends().print(getCursor());
                    // The supertype must be named Actor or UntypedActor as a whole word, so a
                    // type such as ActorSystemWrapper does not mark the class.
                    if (ACTOR_PATTERN.matcher(extendsText).find()) {
                        return SearchResult.found(cd,
                            "Classic untyped Actor; consider migrating to Akka Typed Behavior");
                    }
                }
                return cd;
            }

            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // Only akka.actor.Actor itself is dropped. ActorSystem, ActorRef, ActorLogging
                    // and the other names that share its letters stay in use. Returning null
                    // removes the import from the tree.
                    if ("akka.actor.Actor".equals(qualidText)) {
                        // Remove classic actor import
                        return null;
                    }
                }
                return im;
            }
        };
    }
}
