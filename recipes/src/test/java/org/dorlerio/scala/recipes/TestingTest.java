/*
 * Checks the test-framework recipes: assertFound for those that only mark code, and assertRecipe
 * for those that must rewrite imports and parents to exact text.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.testing.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class TestingTest {
    @Test
    void migrateSpecs2() {
        // Only the specs2 import is marked; the ScalaTest import beside it stays unmarked.
        assertFound(new MigrateSpecs2(), "specs2 usage found; consider migrating to ScalaTest or MUnit",
                "import org.specs2.mutable.Specification\nimport org.scalatest.funsuite.AnyFunSuite\n",
                "~~>import org.specs2.mutable.Specification\nimport org.scalatest.funsuite.AnyFunSuite\n");
    }

    @Test
    void migrateToAnyFlatSpec() {
        // Both the import and the FlatSpec parent become AnyFlatSpec; Matchers after with is
        // untouched.
        assertRecipe(new MigrateToAnyFlatSpec(), "import org.scalatest.FlatSpec\nclass T extends FlatSpec with Matchers\n",
                "import org.scalatest.flatspec.AnyFlatSpec\nclass T extends AnyFlatSpec with Matchers\n");
    }

    @Test
    void useNewScalaTestMatchers() {
        // Only org.scalatest.Matchers moves to the should package; MustMatchers is left as it is.
        assertRecipe(new UseNewScalaTestMatchers(), "import org.scalatest.Matchers\nimport org.scalatest.MustMatchers\n",
                "import org.scalatest.matchers.should.Matchers\nimport org.scalatest.MustMatchers\n");
    }

    @Test
    void useScalaTestMatchers() {
        // An assert on == is flagged, while one on > is not.
        assertFound(new UseScalaTestMatchers(), "Consider using ScalaTest matchers: x shouldBe y",
                "def t() = assert(total == 42)\ndef u() = assert(n > 0)\n", "~~>def t() = assert(total == 42)\ndef u() = assert(n > 0)\n");
    }
}
