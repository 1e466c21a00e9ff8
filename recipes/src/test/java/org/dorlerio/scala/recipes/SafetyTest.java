/*
 * Checks the safety recipes on small Scala snippets. assertFound expects a search marker with the
 * recipe's message wherever ~~> stands, and assertRecipe expects the exact rewritten text. Each
 * snippet pairs cases that must be flagged with near misses that must not be.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.safety.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class SafetyTest {
    @Test
    void avoidThrowInFinally() {
        // The marker lands on the try whose finally ends in a direct throw; a throw nested in an
        // if inside finally is not flagged.
        assertFound(new AvoidThrowInFinally(), "Throwing in finally block can mask original exception", """
                def f() {
                  try { a() } finally { close(); throw failure() }
                  try { a() } finally { if (x) throw failure() }
                }
                """, """
                def f() {
                  ~~>try { a() } finally { close(); throw failure() }
                  try { a() } finally { if (x) throw failure() }
                }
                """);
    }

    @Test
    void narrowCatchClause() {
        // A Throwable case among other cases flags the whole try; catching only Exception does
        // not.
        assertFound(new NarrowCatchClause(), "Catching Throwable is too broad; consider catching specific exceptions", """
                def f() {
                  try { a() } catch { case e: IOException => b(); case t: Throwable => c() }
                  try { a() } catch { case e: Exception => c() }
                }
                """, """
                def f() {
                  ~~>try { a() } catch { case e: IOException => b(); case t: Throwable => c() }
                  try { a() } catch { case e: Exception => c() }
                }
                """);
    }

    @Test
    void preferConcurrentUtils() {
        // A def whose body is synchronized is marked at synchronized, while lock.synchronized
        // inside a lambda is marked at the start of the lambda.
        assertFound(new PreferConcurrentUtils(), "Consider using java.util.concurrent alternatives to synchronized",
                "def f() = synchronized { n }\nval g = () => lock.synchronized { n }\n",
                "def f() = ~~>synchronized { n }\nval g = ~~>() => lock.synchronized { n }\n");
    }

    @Test
    void removeUnusedImport() {
        // Before and after differ, so the run must change the file. The unused UUID import goes,
        // the used LocalDate import stays, and the wildcard duration import is kept although
        // nothing from it appears.
        assertRecipe(new RemoveUnusedImport(), """
                import java.time.LocalDate
                import java.util.UUID
                import scala.concurrent.duration._
                object A { val d: LocalDate = null }
                """, """
                import java.time.LocalDate
                import scala.concurrent.duration._
                object A { val d: LocalDate = null }
                """);
    }
}
