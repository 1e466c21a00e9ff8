/*
 * Runs the HTTP migration recipes on small Scala snippets, comparing either rewritten text or text
 * with ~~> before each flagged element.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.http.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class HttpTest {
    @Test
    void migrateAkkaHttpToPekko() {
        // The Akka HTTP import is flagged; a plain akka.actor import is not.
        assertFound(new MigrateAkkaHttpToPekko(), "Akka HTTP found; migrate to Apache Pekko HTTP (org.apache.pekko.http)",
                "import akka.http.scaladsl.Http\nimport akka.actor.ActorSystem\n",
                "~~>import akka.http.scaladsl.Http\nimport akka.actor.ActorSystem\n");
    }

    @Test
    void migrateDispatch() {
        // The dispatch wildcard import is removed, but akka.dispatch, where dispatch is not the
        // first segment, is kept.
        assertRecipe(new MigrateDispatch(), "import akka.dispatch.Foo\nimport dispatch._\n", "import akka.dispatch.Foo\n");
    }

    @Test
    void migrateFinagle() {
        // Only the finagle import is removed; com.twitter.util stays.
        assertRecipe(new MigrateFinagle(), "import com.twitter.util.Future\nimport com.twitter.finagle.Http\n",
                "import com.twitter.util.Future\n");
    }

    @Test
    void migrateScalatra() {
        // The scalatra import is removed and the json4s import is kept.
        assertRecipe(new MigrateScalatra(), "import org.json4s.Formats\nimport org.scalatra._\n", "import org.json4s.Formats\n");
    }
}
