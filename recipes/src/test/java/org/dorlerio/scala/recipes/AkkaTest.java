/*
 * Runs each Akka recipe on a small Scala snippet. assertRecipe gives the input and the expected
 * rewritten text; assertFound adds the expected message and shows ~~> before each element that
 * should be flagged.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.akka.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class AkkaTest {
    @Test
    void migrateActorRefTell() {
        // Both defs send with !, but only the first is expected to be flagged, so the second def
        // is the case the recipe leaves alone.
        assertFound(new MigrateActorRefTell(), "Classic actor tell; consider migrating to typed ActorRef",
                "def a() = actorRef ! \"ping\"\ndef b() = other ! msg\n", "~~>def a() = actorRef ! \"ping\"\ndef b() = other ! msg\n");
    }

    @Test
    void migrateToTypedActor() {
        // The recipe both edits and flags: the akka.actor.Actor import is removed while ActorRef
        // and ActorLogging stay, and only the class extending Actor is marked.
        assertFound(new MigrateToTypedActor(), "Classic untyped Actor; consider migrating to Akka Typed Behavior",
                "import akka.actor.ActorRef\nimport akka.actor.Actor\nimport akka.actor.ActorLogging\nclass G extends Actor\nclass L extends Serializable\n",
                "import akka.actor.ActorRef\nimport akka.actor.ActorLogging\n~~>class G extends Actor\nclass L extends Serializable\n");
    }

    @Test
    void migrateToTypedActorSystem() {
        // Only the ActorSystem import moves to the typed package; the ActorRef import is
        // unchanged.
        assertRecipe(new MigrateToTypedActorSystem(), "import akka.actor.ActorSystem\nimport akka.actor.ActorRef\n",
                "import akka.actor.typed.ActorSystem\nimport akka.actor.ActorRef\n");
    }

    @Test
    void removeDeprecatedAkkaImports() {
        // The ask import is removed and the pipe import from the same package is kept.
        assertRecipe(new RemoveDeprecatedAkkaImports(), "import akka.pattern.pipe\nimport akka.pattern.ask\n", "import akka.pattern.pipe\n");
    }
}
