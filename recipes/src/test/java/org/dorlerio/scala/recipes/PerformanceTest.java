/*
 * Runs the performance recipes on small Scala snippets, comparing either rewritten text or text
 * with ~~> before each flagged element.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.performance.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class PerformanceTest {
    @Test
    void preferVectorOrPrepend() {
        // The append is flagged; the prepend is not; inside a lambda the marker lands on the
        // lambda.
        assertFound(new PreferVectorOrPrepend(), "List :+ is O(n); prefer Vector for append-heavy workloads or prepend with ::",
                "val a = xs :+ 1\nval b = 0 +: xs\nval f = (x: Int) => xs :+ x\n",
                "val a = ~~>xs :+ 1\nval b = 0 +: xs\nval f = ~~>(x: Int) => xs :+ x\n");
    }

    @Test
    void preferViewMapValues() {
        // Only a bare mapValues is flagged; transform and the view.mapValues(...).toMap form are
        // not.
        assertFound(new PreferViewMapValues(), "mapValues returns a view in Scala 2.13+; use .view.mapValues(...).toMap",
                "val a = m.mapValues(f)\nval b = m.transform(g)\nval c = m.view.mapValues(f).toMap\n",
                "val a = ~~>m.mapValues(f)\nval b = m.transform(g)\nval c = m.view.mapValues(f).toMap\n");
    }

    @Test
    void useCount() {
        // filter(p).size becomes count(p); filterNot is left alone.
        assertRecipe(new UseCount(), "val n = xs.filter(p).size\nval m = xs.filterNot(p).size\n",
                "val n = xs.count(p)\nval m = xs.filterNot(p).size\n");
    }

    @Test
    void useFlatMap() {
        // map(f).flatten becomes flatMap(f); a flatten without map stays.
        assertRecipe(new UseFlatMap(), "val a = xs.map(f).flatten\nval b = List(xs).flatten\n",
                "val a = xs.flatMap(f)\nval b = List(xs).flatten\n");
    }

    @Test
    void useHeadOption() {
        // An existing headOption is not changed again into a longer name.
        assertRecipe(new UseHeadOption(), "val a = xs.head\nval b = xs.headOption\n", "val a = xs.headOption\nval b = xs.headOption\n");
    }

    @Test
    void useIsEmpty() {
        // size == 0 is rewritten with the size on either side; != 0 stays.
        assertRecipe(new UseIsEmpty(), "val a = xs.size == 0\nval b = 0 == ys.size\nval c = xs.size != 0\n",
                "val a = xs.isEmpty\nval b = ys.isEmpty\nval c = xs.size != 0\n");
    }

    @Test
    void useLastOption() {
        // Only the bare last is rewritten; lastIndexOf, which starts with the same letters, stays.
        assertRecipe(new UseLastOption(), "val a = xs.last\nval b = xs.lastIndexOf(1)\n", "val a = xs.lastOption\nval b = xs.lastIndexOf(1)\n");
    }

    @Test
    void useNonEmpty() {
        // Only size > 0 becomes nonEmpty; the reversed 0 < xs.size is kept, unlike the reversed
        // equality in useIsEmpty.
        assertRecipe(new UseNonEmpty(), "val a = xs.size > 0\nval b = 0 < xs.size\n", "val a = xs.nonEmpty\nval b = 0 < xs.size\n");
    }
}
