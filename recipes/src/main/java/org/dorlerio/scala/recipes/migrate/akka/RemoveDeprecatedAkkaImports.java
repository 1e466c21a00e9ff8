/*
 * Deletes Scala imports whose printed qualified name contains akka.pattern.ask or
 * akka.actor.PoisonPill. visitImport returns null for them, which drops the import from the tree,
 * and returns every other import unchanged.
 */
package org.dorlerio.scala.recipes.migrate.akka;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Removes imports of deprecated Akka APIs.
 * <p>
 * This recipe removes the following deprecated imports:
 * <ul>
 *   <li>{@code akka.pattern.ask} (old ask pattern)</li>
 *   <li>{@code akka.actor.PoisonPill}</li>
 * </ul>
 */
public class RemoveDeprecatedAkkaImports extends Recipe {

    @Getter
    final String displayName = "Remove deprecated Akka imports";

    @Getter
    final String description = "Removes imports of deprecated Akka APIs such as `akka.pattern.ask` (old ask pattern) " +
               "and `akka.actor.PoisonPill`. These have no direct drop-in replacement and should be " +
               "replaced with their modern Akka Typed equivalents.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public @Nullable J visitImport(J.Import importDecl, ExecutionContext ctx) {
                // The super call visits the import's children first, and the cast back to J.Import
                // is needed because ScalaVisitor returns J.
                J.Import im = (J.Import) super.visitImport(importDecl, ctx);
                if (im.getQualid() != null) {
                    String qualidText = im.getQualid().print(getCursor());
                    // Matching is by substring, not equality, so akka.pattern.ask._ is removed, as
                    // is any longer name holding one of these texts, such as
                    // akka.pattern.askWithStatus.
                    if (qualidText.contains("akka.pattern.ask") ||
                        qualidText.contains("akka.actor.PoisonPill")) {
                        return null;
                    }
                }
                return im;
            }
        };
    }
}
