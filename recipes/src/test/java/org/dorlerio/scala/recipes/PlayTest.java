/*
 * Checks the Play migration recipes through assertFound: each Scala snippet is parsed, the recipe
 * runs, and the printed output must equal the expected text, where every ~~> becomes a search
 * marker carrying the recipe's message. Lines without ~~> show what a recipe has to leave
 * unmarked.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.play.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;

class PlayTest {
    @Test
    void injectWsClient() {
        // Only the bare WS import is marked; WSClient and WSRequest share its package and the
        // start of its name, yet stay unmarked.
        assertFound(new InjectWsClient(), "play.api.libs.ws.WS is deprecated; inject WSClient instead",
                "import play.api.libs.ws.WS\nimport play.api.libs.ws.WSClient\nimport play.api.libs.ws.WSRequest\n",
                "~~>import play.api.libs.ws.WS\nimport play.api.libs.ws.WSClient\nimport play.api.libs.ws.WSRequest\n");
    }

    @Test
    void migratePlayGlobalSettings() {
        // The import and both declarations that mix in GlobalSettings, through extends or through
        // with, are marked; an object extending only Base is not.
        assertFound(new MigratePlayGlobalSettings(), "GlobalSettings is deprecated in Play 2.6+; use dependency injection", """
                import play.api.GlobalSettings
                object Global extends GlobalSettings
                class Hooks extends Base with GlobalSettings
                object Startup extends Base
                """, """
                ~~>import play.api.GlobalSettings
                ~~>object Global extends GlobalSettings
                ~~>class Hooks extends Base with GlobalSettings
                object Startup extends Base
                """);
    }

    @Test
    void useAsyncPlayAction() {
        // Await.result inside Action.async marks the whole def, and a lambda building a blocking
        // Action is marked at the lambda. Action.async without Await stays unmarked.
        assertFound(new UseAsyncPlayAction(), "Blocking inside Play Action; use Action.async with Future", """
                def index() = Action.async { Await.result(f, t) }
                def status() = Action.async { f }
                val h = () => Action { Await.result(f, t) }
                """, """
                ~~>def index() = Action.async { Await.result(f, t) }
                def status() = Action.async { f }
                val h = ~~>() => Action { Await.result(f, t) }
                """);
    }

    @Test
    void usePlayJsonDirectly() {
        // The Json import and the Json.parse call are marked, while the JsValue import and
        // Json.prettyPrint are left alone.
        assertFound(new UsePlayJsonDirectly(), "Consider using play.api.libs.json.JsValue directly", """
                import play.api.libs.json.Json
                import play.api.libs.json.JsValue
                def p(s: String) = Json.parse(s)
                def q(v: JsValue) = Json.prettyPrint(v)
                """, """
                ~~>import play.api.libs.json.Json
                import play.api.libs.json.JsValue
                ~~>def p(s: String) = Json.parse(s)
                def q(v: JsValue) = Json.prettyPrint(v)
                """);
    }
}
