/*
 * Checks the Scala 3 migration recipes with assertFound. Each snippet holds flagged constructs
 * next to near misses, and each ~~> in the expected text stands for a marker with the recipe's
 * message.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.scala3.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;

class Scala3Test {
    @Test
    void migrateDelayedInit() {
        // App and DelayedInit are flagged after extends or after with; Runnable is not, and
        // neither is AppConfig, whose name only starts with App.
        assertFound(new MigrateDelayedInit(), "DelayedInit/App trait is deprecated; use @main annotation in Scala 3",
                "object Main extends App\ntrait S extends Base with DelayedInit\nobject Tool extends Runnable\nobject C extends AppConfig\n",
                "~~>object Main extends App\n~~>trait S extends Base with DelayedInit\nobject Tool extends Runnable\nobject C extends AppConfig\n");
    }

    @Test
    void migrateXmlLiterals() {
        // Both the scala.xml import and a new of the _root_-qualified scala.xml.Text are marked;
        // the scala.io import is not.
        assertFound(new MigrateXmlLiterals(), "XML literals removed in Scala 3; use scala-xml library string interpolation",
                "import scala.xml.Elem\nimport scala.io.Source\nval t = new _root_.scala.xml.Text(s)\n",
                "~~>import scala.xml.Elem\nimport scala.io.Source\nval t = ~~>new _root_.scala.xml.Text(s)\n");
    }

    @Test
    void removeAutoTupling() {
        // Only the autoTupling language import is flagged; postfixOps beside it is not.
        assertFound(new RemoveAutoTupling(), "Auto-tupling import found; auto-tupling is not available in Scala 3",
                "import scala.language.autoTupling\nimport scala.language.postfixOps\n",
                "~~>import scala.language.autoTupling\nimport scala.language.postfixOps\n");
    }

    @Test
    void replaceDoWhileLoop() {
        // The marker goes on the enclosing def, not on the do-while inside it.
        assertFound(new ReplaceDoWhileLoop(), "do-while loop removed in Scala 3; use while loop with initial execution",
                "def f() { do { i += 1 } while (i < 9) }\n", "~~>def f() { do { i += 1 } while (i < 9) }\n");
    }
}
