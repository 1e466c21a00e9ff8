/*
 * Runs the JSON migration recipes on small Scala snippets and compares the rewritten text with the
 * expected text.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.json.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class JsonTest {
    @Test
    void migrateJacksonScala() {
        // Only the Jackson Scala module import is removed; databind stays.
        assertRecipe(new MigrateJacksonScala(),
                "import com.fasterxml.jackson.databind.ObjectMapper\nimport com.fasterxml.jackson.module.scala.DefaultScalaModule\n",
                "import com.fasterxml.jackson.databind.ObjectMapper\n");
    }

    @Test
    void migrateJson4s() {
        // org.json, which shares the prefix, is kept while org.json4s goes.
        assertRecipe(new MigrateJson4s(), "import org.json.JSONObject\nimport org.json4s._\n", "import org.json.JSONObject\n");
    }

    @Test
    void migrateLiftJson() {
        // Only the lift json import is removed; net.liftweb.common stays.
        assertRecipe(new MigrateLiftJson(), "import net.liftweb.common.Box\nimport net.liftweb.json._\n",
                "import net.liftweb.common.Box\n");
    }

    @Test
    void migrateSprayJson() {
        // The kept import contains sprayjson in its path, yet only the spray.json wildcard import
        // is removed.
        String kept = "import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport\n";
        assertRecipe(new MigrateSprayJson(), kept + "import spray.json._\n", kept);
    }
}
