/*
 * Runs the Scala 3 and 2.13 migration finders on small snippets, comparing the text with ~~>
 * before each flagged element and the expected message.
 */
package org.dorlerio.scala.recipes;

import org.dorlerio.scala.recipes.migrate.*;
import org.junit.jupiter.api.Test;

import static org.dorlerio.scala.recipes.RecipeAssert.assertFound;

class MigrateTest {
    @Test
    void migrateImplicitToGivenUsing() {
        // The marker goes on the implicit def, on the implicit keyword of a parameter list, and on
        // new for an implicit val inside an anonymous class; implicitly is not flagged.
        assertFound(new MigrateImplicitToGivenUsing(), "Consider migrating to given/using (Scala 3)", """
                implicit def conv(x: Int): Long = x
                def run()(implicit ec: Ctx, level: Int) = implicitly[Ctx]
                val s = new Scope { implicit val t = 1 }
                """, """
                ~~>implicit def conv(x: Int): Long = x
                def run()(~~>implicit ec: Ctx, level: Int) = implicitly[Ctx]
                val s = ~~>new Scope { implicit val t = 1 }
                """);
    }

    @Test
    void migrateProcedureSyntax() {
        // Only the def with a block and no = is flagged; = { } and a braced lambda passed to map
        // are not.
        assertFound(new MigrateProcedureSyntax(), "Procedure syntax is deprecated in Scala 2.13+",
                "def run() { go() }\ndef reset() = { go() }\ndef names = xs.map { n => n }\n",
                "~~>def run() { go() }\ndef reset() = { go() }\ndef names = xs.map { n => n }\n");
    }

    @Test
    void removeAny2StringAdd() {
        // Only a number followed by + and a string is flagged; string + string and string + number
        // are not.
        assertFound(new RemoveAny2StringAdd(), "Deprecated any2stringadd usage",
                "val a = 3 + \" retries\"\nval b = \"a\" + \"b\"\nval c = \"v\" + 2\n",
                "val a = ~~>3 + \" retries\"\nval b = \"a\" + \"b\"\nval c = \"v\" + 2\n");
    }

    @Test
    void removeExistentialTypes() {
        // A forSome type in a parameter marks the whole def.
        assertFound(new RemoveExistentialTypes(), "Contains existential type (forSome) which was removed in Scala 3",
                "def f(x: List[T] forSome { type T }) = x\n", "~~>def f(x: List[T] forSome { type T }) = x\n");
    }

    @Test
    void removeSymbolLiterals() {
        // 'id is flagged at the literal; the character literal ',' is not.
        assertFound(new RemoveSymbolLiterals(), "Symbol literals are deprecated in Scala 2.13+",
                "val k = 'id\nval c = ','\n", "val k = ~~>'id\nval c = ','\n");
    }

    @Test
    void reviewAbstractOverride() {
        // abstract override is flagged, but a plain override is not.
        assertFound(new ReviewAbstractOverride(), "abstract override (stackable trait pattern) may need review for Scala 3",
                "trait T extends S {\n  abstract override def f(): Int = super.f()\n  override def g() = 1\n}\n",
                "trait T extends S {\n  ~~>abstract override def f(): Int = super.f()\n  override def g() = 1\n}\n");
    }

    @Test
    void reviewTraitVarInit() {
        // Only a trait var with an initializer is flagged; an abstract trait var and a class var
        // are not.
        assertFound(new ReviewTraitVarInit(), "Trait with initialized var field may need review for Scala 3",
                "trait A { var n = 0 }\ntrait B { var m: Int }\nclass C { var n = 0 }\n",
                "~~>trait A { var n = 0 }\ntrait B { var m: Int }\nclass C { var n = 0 }\n");
    }

    @Test
    void useQuestionMarkWildcard() {
        // _ in a parameter type flags the def, but _ only in the return type does not; a type
        // pattern with _ marks the match expression.
        assertFound(new UseQuestionMarkWildcard(), "Use ? instead of _ for wildcard types in Scala 3", """
                def f(xs: List[_]): Option[_] = None
                def g(xs: List[Int]): Option[_] = None
                val r = x match { case l: List[_] => 1 }
                """, """
                ~~>def f(xs: List[_]): Option[_] = None
                def g(xs: List[Int]): Option[_] = None
                val r = ~~>x match { case l: List[_] => 1 }
                """);
    }
}
