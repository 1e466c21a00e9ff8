/*
 * Runs the cleanup recipes on small Scala snippets, each pairing the input with either the
 * expected rewrite or the expected text with ~~> before each flagged element.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.cleanup.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;
import static org.dorlerio.scala.recipes.RecipeAssert.assertRecipe;

class CleanupTest {
    @Test
    void avoidEmptyCatchBlock() {
        // The marker lands on the empty typed case in the first try but on the whole try for the
        // empty NonFatal(_) case; a catch with a body is not flagged.
        assertFound(new AvoidEmptyCatchBlock(), "Empty catch block swallows exception", """
                def f() {
                  try { a() } catch { case e: IOException => }
                  try { a() } catch { case NonFatal(_) => }
                  try { a() } catch { case e: IOException => log(e) }
                }
                """, """
                def f() {
                  try { a() } catch { ~~>case e: IOException => }
                  ~~>try { a() } catch { case NonFatal(_) => }
                  try { a() } catch { case e: IOException => log(e) }
                }
                """);
    }

    @Test
    void avoidSystemExit() {
        // A def named exit that returns 0 is not flagged, so the name alone does not match.
        assertFound(new AvoidSystemExit(), "System.exit/sys.exit found; avoid in library code",
                "def stop() = sys.exit(1)\ndef exit() = 0\n", "~~>def stop() = sys.exit(1)\ndef exit() = 0\n");
    }

    @Test
    void encapsulateField() {
        // Only the public var in the class body is flagged; the constructor var, private var, val
        // and the local var inside a method are not.
        assertFound(new EncapsulateField(), "Public mutable field; consider using private var with accessor methods",
                "class A(var n: Int) {\n  var count = 0\n  private var hidden = 0\n  val fixed = 0\n  def f() = { var i = 0; i }\n}\n",
                "class A(var n: Int) {\n  ~~>var count = 0\n  private var hidden = 0\n  val fixed = 0\n  def f() = { var i = 0; i }\n}\n");
    }

    @Test
    void externalizeCredentials() {
        // Only the first val is flagged: authToken, whose literal is empty, and user are not.
        assertFound(new ExternalizeCredentials(), "Hardcoded credential found; use environment variables or secret management",
                "val dbPassword = \"hunter2\"\nval authToken = \"\"\nval user = \"bob\"\n",
                "~~>val dbPassword = \"hunter2\"\nval authToken = \"\"\nval user = \"bob\"\n");
    }

    @Test
    void externalizeTimeout() {
        // A literal duration is flagged; n.seconds, built from a variable, is not.
        assertFound(new ExternalizeTimeout(), "Hardcoded timeout; consider making configurable",
                "def a() = Await.result(f, 5.seconds)\ndef b() = Await.result(f, n.seconds)\n",
                "~~>def a() = Await.result(f, 5.seconds)\ndef b() = Await.result(f, n.seconds)\n");
    }

    @Test
    void extractMagicNumber() {
        // 50 assigned straight to a val is not flagged, while 120 inside an expression is marked
        // at the literal and the 1 beside it is not.
        assertFound(new ExtractMagicNumber(), "Consider extracting magic number to a named constant",
                "val max = 50\nval y = x * 120 + 1\n", "val max = 50\nval y = x * ~~>120 + 1\n");
    }

    @Test
    void inventoryScalaLogging() {
        assertFound(new InventoryScalaLogging(), "scala-logging (Typesafe) detected",
                "import com.typesafe.scalalogging.Logger\nimport org.slf4j.Logger\n",
                "~~>import com.typesafe.scalalogging.Logger\nimport org.slf4j.Logger\n");
    }

    @Test
    void inventoryTypesafeConfig() {
        assertFound(new InventoryTypesafeConfig(), "Typesafe Config detected",
                "import com.typesafe.config.Config\nimport java.util.Properties\n",
                "~~>import com.typesafe.config.Config\nimport java.util.Properties\n");
    }

    @Test
    void keepClassesSmall() {
        // 30 members pass while 31 are flagged: Ok has the 30 repeated vals, and Big adds val b.
        String vals = " val a = 1;".repeat(30);
        assertFound(new KeepClassesSmall(), "Class has too many members; consider splitting",
                "class Big {" + vals + " val b = 2 }\nclass Ok {" + vals + " }\n",
                "~~>class Big {" + vals + " val b = 2 }\nclass Ok {" + vals + " }\n");
    }

    @Test
    void keepMethodsShort() {
        // 20 statements pass while 21 are flagged: ok has 20 calls plus a blank line, and big adds
        // g().
        String body = "  f()\n".repeat(20);
        assertFound(new KeepMethodsShort(), "Method has too many statements; consider refactoring",
                "def big() {\n" + body + "  g()\n}\ndef ok() {\n" + body + "\n}\n",
                "~~>def big() {\n" + body + "  g()\n}\ndef ok() {\n" + body + "\n}\n");
    }

    @Test
    void patchLog4j() {
        // Only the Log4j import is flagged; the commons-lang import is not.
        assertFound(new PatchLog4j(), "Log4j found; ensure version is patched against CVE-2021-44228",
                "import org.apache.logging.log4j.LogManager\nimport org.apache.commons.lang3.StringUtils\n",
                "~~>import org.apache.logging.log4j.LogManager\nimport org.apache.commons.lang3.StringUtils\n");
    }

    @Test
    void preferExplicitImports() {
        // The wildcard import is flagged and the explicit import from the same package is not.
        assertFound(new PreferExplicitImports(), "Wildcard import",
                "import java.time._\nimport java.time.Instant\n", "~~>import java.time._\nimport java.time.Instant\n");
    }

    @Test
    void preferImmutableCollections() {
        // Only the mutable Map import is rewritten; ListBuffer and the concurrent TrieMap stay.
        assertRecipe(new PreferImmutableCollections(),
                "import scala.collection.mutable.Map\nimport scala.collection.mutable.ListBuffer\nimport scala.collection.concurrent.TrieMap\n",
                "import scala.collection.immutable.Map\nimport scala.collection.mutable.ListBuffer\nimport scala.collection.concurrent.TrieMap\n");
    }

    @Test
    void preferImmutableVal() {
        // The constructor parameter and the val are not flagged, only the body var.
        assertFound(new PreferImmutableVal(), "Consider using val instead",
                "class A(max: Int) {\n  var n = 0\n  val m = 1\n}\n", "class A(max: Int) {\n  ~~>var n = 0\n  val m = 1\n}\n");
    }

    @Test
    void preferOption() {
        // Only null assigned to an Option-typed var becomes None; a null String, a null comparison
        // and the "null" text are untouched.
        assertRecipe(new PreferOption(), "var a: Option[String] = null\nvar s: String = null\nval e = x == null\nval b = \"null\"\n",
                "var a: Option[String] = None\nvar s: String = null\nval e = x == null\nval b = \"null\"\n");
    }

    @Test
    void preferPatternMatch() {
        // The marker sits on the cast expression; isInstanceOf alone is not flagged.
        assertFound(new PreferPatternMatch(), "Consider pattern matching instead of asInstanceOf",
                "val n = x.asInstanceOf[Int]\nval b = x.isInstanceOf[Int]\n",
                "val n = ~~>x.asInstanceOf[Int]\nval b = x.isInstanceOf[Int]\n");
    }

    @Test
    void preferPatternMatchOverInstanceOf() {
        // Only a body where isInstanceOf guards an asInstanceOf is flagged, at its def; a lone
        // cast in g is not.
        String body = " = if (x.isInstanceOf[Int]) x.asInstanceOf[Int] else 0\n";
        assertFound(new PreferPatternMatchOverInstanceOf(),
                "Consider using pattern matching instead of isInstanceOf/asInstanceOf chain",
                "def f(x: Any)" + body + "def g(x: Any) = x.asInstanceOf[Int]\n",
                "~~>def f(x: Any)" + body + "def g(x: Any) = x.asInstanceOf[Int]\n");
    }

    @Test
    void preferScalaPropertyAccess() {
        // getName() with parentheses is flagged; getLabel without them is not.
        assertFound(new PreferScalaPropertyAccess(), "Consider using Scala-style property access instead of Java getters",
                "def getName() = name\ndef getLabel = label\n", "~~>def getName() = name\ndef getLabel = label\n");
    }

    @Test
    void preferSpecificTypes() {
        // Any as a type argument is enough to flag the val; Int is not.
        assertFound(new PreferSpecificTypes(), "Type Any is too broad; consider using a more specific type",
                "val m: Map[String, Any] = Map()\nval n: Int = 1\n", "~~>val m: Map[String, Any] = Map()\nval n: Int = 1\n");
    }

    @Test
    void preferStringInterpolation() {
        // A string literal joined with a value is flagged at the literal; a + b with no literal is
        // not.
        assertFound(new PreferStringInterpolation(), "Consider using string interpolation",
                "val s = \"n=\" + n\nval t = a + b\n", "val s = ~~>\"n=\" + n\nval t = a + b\n");
    }

    @Test
    void reduceNesting() {
        // An indent of 20 spaces is flagged and 19 is not; the marker goes before the deep def.
        String before = "def deep() {\n" + " ".repeat(20) + "f()\n}\ndef ok() {\n" + " ".repeat(19) + "f()\n}\n";
        assertFound(new ReduceNesting(), "Deeply nested code; consider extracting methods", before, "~~>" + before);
    }

    @Test
    void reduceParameterCount() {
        String six = "(a: A, b: B, c: C, d: D, e: E, f: F) = 0";
        // Six parameters are flagged and five are not; for a def inside an anonymous class, the
        // marker lands on new rather than on the def.
        assertFound(new ReduceParameterCount(), "Method has too many parameters; consider using a case class",
                "def g" + six + "\ndef h(a: A, b: B, c: C, d: D, e: E) = 0\nval cb = new Cb { def on" + six + " }\n",
                "~~>def g" + six + "\ndef h(a: A, b: B, c: C, d: D, e: E) = 0\nval cb = ~~>new Cb { def on" + six + " }\n");
    }

    @Test
    void removeExplicitReturn() {
        // Only the final return is removed, along with its extra space; the early return and its
        // comment stay.
        assertRecipe(new RemoveExplicitReturn(), """
                def f(x: Int): Int = {
                  if (x < 0) return 0 // return early
                  return  x
                }
                """, """
                def f(x: Int): Int = {
                  if (x < 0) return 0 // return early
                  x
                }
                """);
    }

    @Test
    void removeRedundantToString() {
        // toString on a string literal is removed; on a variable it is kept.
        assertRecipe(new RemoveRedundantToString(), "val a = \"x\".toString\nval b = n.toString\n", "val a = \"x\"\nval b = n.toString\n");
    }

    @Test
    void removeUnitReturnType() {
        // Only the bare Unit return type is removed; scala.Unit written in full stays.
        assertRecipe(new RemoveUnitReturnType(), "def f(): Unit = g()\ndef h(): scala.Unit = g()\n",
                "def f() = g()\ndef h(): scala.Unit = g()\n");
    }
}
