/*
 * Parses Scala sources with ScalaParser and checks four things: printing gives the input back,
 * constructs become the expected J nodes, Unknown nodes cover only the text they can't model, and
 * ScalaVisitor rewrites statement lists. Two helpers walk the tree. kinds uses a plain TreeVisitor
 * to list node class names, and unknowns uses a ScalaVisitor to collect the text of each Unknown.
 */
package org.dorlerio.scala;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.tree.S;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ScalaParserTest {

    /**
     * Every source is parsed under the same path, A.scala.
     */
    private static S.CompilationUnit parse(String source) {
        return new ScalaParser().parse(Path.of("A.scala"), source);
    }

    /**
     * The class names of every node a plain visitor reaches, in visiting order.
     */
    private static List<String> kinds(Tree tree) {
        List<String> kinds = new ArrayList<>();
        // Each non-null node is recorded before super.visit runs, so the list follows the order in
        // which the base visit reaches nodes.
        new TreeVisitor<Tree, Integer>() {
            @Override
            public Tree visit(Tree t, Integer p) {
                if (t != null) {
                    kinds.add(t.getClass().getSimpleName());
                }
                return super.visit(t, p);
            }
        }.visit(tree, 0);
        return kinds;
    }

    @Test
    void everyConstructPrintsBackAndIsReachable() {
        String source = "package a.b\n\nimport a.b.C\nimport a.b._ // all\nimport a.{B, C}\n\n" +
                        "@deprecated(\"x\") sealed trait T extends A with B {\n  protected var v: Map[String, List[_]] = null\n}\n" +
                        "case class P(val x: Int)(implicit y: a.B = 'c') extends Q(x)\n" +
                        "object O {\n  private final lazy val s = \"s\".toString; val n = -1L\n" +
                        "  override def f[X](a: Int) { return a.asInstanceOf[Long] }\n  def g: Int = a :+ b shouldBe 1.5 * 2\n" +
                        "  abstract def h()\n  def i() = try { throw e } catch { case e: Ex => } finally { synchronized { (x) } }\n" +
                        "  def j = if (true) f(1) { 2 } else xs.map { x => x }\n  while (x) { y }\n}\n";
        S.CompilationUnit cu = parse(source);
        // printAll must reproduce the source exactly, including comments, semicolons and blank
        // lines.
        assertEquals(source, cu.printAll());
        List<String> kinds = kinds(cu);
        for (String kind : List.of("Import", "ClassDeclaration", "Modifier", "VariableDeclarations", "NamedVariable",
                "ParameterizedType", "Literal", "FieldAccess", "MethodDeclaration", "Return", "TypeCast",
                "MethodInvocation", "Binary", "Try", "Throw", "Catch", "Block", "Parentheses", "If", "Else", "Unknown")) {
            assertEquals(true, kinds.contains(kind), kind);
        }
        // Exactly six Unknown nodes are expected, and on failure the message lists every kind
        // reached.
        assertEquals(6, kinds.stream().filter("Unknown"::equals).count(), String.join(" ", kinds));
    }

    @Test
    void binaryOperatorsFollowScalaPrecedence() {
        // The chain checks precedence from loosest to tightest: || over &&, over ==, over ::, over
        // +, over *.
        J.VariableDeclarations v = (J.VariableDeclarations) parse("val x = a || b && c == d + e * f :: g").getStatements().get(0);
        J.Binary or = (J.Binary) v.getVariables().get(0).getInitializer();
        assertEquals(J.Binary.Type.Or, or.getOperator());
        J.Binary and = (J.Binary) or.getRight();
        J.Binary eq = (J.Binary) and.getRight();
        assertEquals(J.Binary.Type.Equal, eq.getOperator());
        // `::` binds tighter than `==` and looser than `+`
        J.MethodInvocation cons = (J.MethodInvocation) eq.getRight();
        assertEquals("::", cons.getSimpleName());
        assertEquals("d + e * f", cons.getSelect().toString());
        assertEquals(J.Binary.Type.Multiplication, ((J.Binary) ((J.Binary) cons.getSelect()).getRight()).getOperator());
    }

    /**
     * The text of every Unknown in the tree, in visiting order.
     */
    private static List<String> unknowns(J tree) {
        List<String> unknowns = new ArrayList<>();
        // Only visitUnknown is overridden, so every other node kind still visits its children and
        // every Unknown is reached.
        new ScalaVisitor<Integer>() {
            @Override
            public J visitUnknown(J.Unknown unknown, Integer p) {
                unknowns.add(unknown.getSource().getText());
                return unknown;
            }
        }.visit(tree, 0);
        return unknowns;
    }

    @Test
    void unknownCoversOnlyTheUnitThatHoldsIt() {
        S.CompilationUnit cu = parse("object O {\n  val f = (x: Int) => x\n  foo(x => x, 1)\n  x match { case _ => }\n" +
                                     "  if (a) x = 1 else y\n  def todo(): String = ???\n  val el = <b a={ \"}\" }>hi<br/></b>\n" +
                                     "  val a = m mapValues { xs => xs.sum } filter (x => x)\n  def f(p: Boolean) = !p && -x.head > 0\n" +
                                     "  def g(xs: Seq[_ <: Number]): List[_] = \"a\" +\n    \"b\"\n  val n = 2\n}");
        // Each Unknown holds just the construct that can't be modelled. For example, the
        // assignment x = 1 inside the if is Unknown, yet the if itself is still a J.If at index 3.
        assertEquals(List.of("(x: Int) => x", "x => x", "x match { case _ => }", "x = 1", "???",
                "<b a={ \"}\" }>hi<br/></b>", "{ xs => xs.sum }", "(x => x)", "!p", "-x.head", "Seq[_ <: Number]"), unknowns(cu));
        J.Block body = ((J.ClassDeclaration) cu.getStatements().get(0)).getBody();
        assertEquals(10, body.getStatements().size());
        assertEquals(J.If.class, body.getStatements().get(3).getClass());
        // In def g, the parameter type Seq[_ <: Number] is Unknown, while the return type List[_]
        // is still a ParameterizedType and the string concatenation across the line break is one
        // Binary.
        J.MethodDeclaration g = (J.MethodDeclaration) body.getStatements().get(8);
        assertEquals(J.ParameterizedType.class, g.getReturnTypeExpression().getClass());
        assertEquals(J.Binary.class, g.getBody().getStatements().get(0).getClass());
        assertEquals(J.VariableDeclarations.class, body.getStatements().get(9).getClass());
    }

    @Test
    void declarationsAndBlocksEndWhereScalaEndsThem() {
        String source = "trait T { this: S =>\n  def main(): Unit = {\n    implicit val ec: Int = 1\n    case class Acc(sum: Int)\n  }\n" +
                        "  sealed abstract class Shape\n  final case class Circle(r: Double) extends Shape\n  var width, height = 0\n}\n";
        S.CompilationUnit cu = parse(source);
        assertEquals(source, cu.printAll());
        J.ClassDeclaration t = (J.ClassDeclaration) cu.getStatements().get(0);
        // The self type this: S => is the only construct in this source left as Unknown.
        assertEquals(List.of("this: S =>"), unknowns(cu));
        assertEquals(List.of("MethodDeclaration", "ClassDeclaration", "ClassDeclaration", "VariableDeclarations"),
                t.getBody().getStatements().stream().map(s -> s.getClass().getSimpleName()).collect(Collectors.toList()));
        // The method body holds two statements, the implicit val and the case class.
        assertEquals(2, ((J.MethodDeclaration) t.getBody().getStatements().get(0)).getBody().getStatements().size());
        // Modifiers in front of class go to the class's modifiers, so its constructor modifiers
        // stay empty.
        assertEquals(List.of(), ((J.ClassDeclaration) t.getBody().getStatements().get(1)).getConstructorModifiers());
        J.VariableDeclarations v = (J.VariableDeclarations) t.getBody().getStatements().get(3);
        assertEquals(List.of("width", "height"), v.getVariables().stream()
                .map(J.VariableDeclarations.NamedVariable::getSimpleName).collect(Collectors.toList()));
        // trim drops any surrounding whitespace in the initializer's printed form, so only its
        // text is compared.
        assertEquals("0", v.getVariables().get(1).getInitializer().toString().trim());
    }

    @Test
    void statementVisitedToNullTakesItsOwnLineAndReplacedOneKeepsItsSemicolon() {
        S.CompilationUnit cu = parse("import a.B // b\nimport c.D // d\nimport e.F\n{ import c.D; g }\nimport c.D // last\n");
        // A visitor that changes nothing must return the very same compilation unit.
        assertSame(cu, new ScalaVisitor<ExecutionContext>().visit(cu, new ExecutionContext()));
        J visited = new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitImport(J.Import i, ExecutionContext ctx) {
                // Returning null removes each import whose qualified name prints as c.D. The
                // override returns the other imports without visiting their children, so their
                // identifiers are not uppercased.
                return i.getQualid().print(getCursor()).equals("c.D") ? null : i;
            }

            @Override
            public J visitIdentifier(J.Identifier i, ExecutionContext ctx) {
                return i.withSimpleName(i.getSimpleName().toUpperCase());
            }
        }.visit(cu, new ExecutionContext());
        // In the block, the removed import's prefix " " has no newline, so kept is " "; g's prefix
        // " " has none either, so it becomes " " + "" and prints as "{ G }". The removed import's
        // semicolon goes with it.
        assertEquals("import a.B // b\nimport e.F\n{ G }\n", visited.print(null));
    }
}
