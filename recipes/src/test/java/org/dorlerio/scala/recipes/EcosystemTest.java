/*
 * Runs the ecosystem migration recipes on small Scala snippets, comparing either rewritten text or
 * text with ~~> before each flagged element.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.ecosystem.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class EcosystemTest {
    @Test
    void avoidBlockingSlick() {
        // Only db.run wrapped in Await.result is flagged; a bare db.run is not.
        assertFound(new AvoidBlockingSlick(), "Blocking Slick database call; use streaming or async patterns",
                "def all() = Await.result(db.run(q), t)\ndef async() = db.run(q)\n",
                "~~>def all() = Await.result(db.run(q), t)\ndef async() = db.run(q)\n");
    }

    @Test
    void migrateCatsEffect2To3() {
        String ce3 = "import cats.effect.IO\nimport cats.effect.unsafe.implicits.global\n";
        // Equal input and expected text: a Cats Effect 3 file is expected to stay as it is.
        assertRecipe(new MigrateCatsEffect2To3(), ce3, ce3);
        // The same IO import that was left alone above is flagged here next to a Timer import,
        // while Resource is not flagged.
        assertFound(new MigrateCatsEffect2To3(), "Cats Effect 2 detected; consider migrating to Cats Effect 3",
                "import cats.effect.Timer\nimport cats.effect.IO\nimport cats.effect.Resource\n",
                "~~>import cats.effect.Timer\n~~>import cats.effect.IO\nimport cats.effect.Resource\n");
    }

    @Test
    void migrateScalazToCats() {
        // The scalaz import is removed and the cats import stays.
        assertRecipe(new MigrateScalazToCats(), "import cats.Monad\nimport scalaz.Monad\n", "import cats.Monad\n");
    }

    @Test
    void useCirceDerivation() {
        // Only the auto import is flagged; semiauto is not.
        assertFound(new UseCirceDerivation(), "circe generic auto derivation; consider using derives for Scala 3",
                "import io.circe.generic.auto._\nimport io.circe.generic.semiauto._\n",
                "~~>import io.circe.generic.auto._\nimport io.circe.generic.semiauto._\n");
    }
}
