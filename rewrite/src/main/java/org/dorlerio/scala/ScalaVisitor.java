/*
 * Walks a Scala syntax tree made of J nodes and the Scala-only S nodes, with one visitX method per
 * node kind that sends each child through visit and writes the result back with the node's
 * with-methods. The protected helpers (visitAndCast, visitList, the padded visitors and
 * visitContainer) carry one child through visit and back into its slot. A subclass overrides a
 * visitX method, and if it does not call super it decides for itself whether that node's children
 * are visited. Statement lists in compilation units and blocks go through visitStatements, which
 * also repairs the whitespace left by removed statements and keeps semicolon markers. adapt lets a
 * plain TreeVisitor drive the same walk.
 */
package org.dorlerio.scala;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JContainer;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.JRightPadded;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.scala.marker.Semicolon;
import org.dorlerio.scala.tree.S;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * Visits every child of a node in source order. A node is rebuilt only when a child changed, and a
 * child visited to null is dropped from its list.
 */
public class ScalaVisitor<P> extends TreeVisitor<J, P> {

    /**
     * A visitor of any kind as a ScalaVisitor: a plain {@link TreeVisitor} is called back for every
     * child, so that its own {@code visit} reaches the whole tree.
     */
    @SuppressWarnings("unchecked")
    public static <P> ScalaVisitor<P> adapt(TreeVisitor<?, P> v) {
        // An existing ScalaVisitor is returned as is, so its own visitX overrides stay in effect.
        if (v instanceof ScalaVisitor) {
            return (ScalaVisitor<P>) v;
        }
        // Otherwise the wrapper's visit forwards every node to v, including each child that the
        // visitX methods pass back through visit, and casts the result to J.
        return new ScalaVisitor<P>() {
            @Override
            public J visit(@Nullable Tree tree, P p) {
                return (J) v.visit(tree, p);
            }
        };
    }

    /**
     * The cast is unchecked: a visit that returns another node kind is not caught here but where
     * the caller uses the result as T. A null result passes through, and callers treat it as
     * removal.
     */
    @SuppressWarnings("unchecked")
    protected <T extends J> T visitAndCast(@Nullable J j, P p) {
        return (T) visit(j, p);
    }

    /**
     * Each element is visited in turn through ListUtils.map, and a null result is how a child is
     * removed.
     */
    protected <T extends J> List<T> visitList(List<T> list, P p) {
        return ListUtils.map(list, t -> visitAndCast(t, p));
    }

    /**
     * Only the element is visited, and the padding after it is kept on the rebuilt wrapper. If the
     * element is removed, the whole padded wrapper becomes null, so the enclosing list loses
     * element and padding together.
     */
    protected <T extends J> @Nullable JRightPadded<T> visitRightPadded(@Nullable JRightPadded<T> right, P p) {
        if (right == null) {
            return null;
        }
        T t = visitAndCast(right.getElement(), p);
        return t == null ? null : right.withElement(t);
    }

    /**
     * Works like visitRightPadded with the padding before the element; used here for extends
     * clauses, return types and finally blocks.
     */
    protected <T extends J> @Nullable JLeftPadded<T> visitLeftPadded(@Nullable JLeftPadded<T> left, P p) {
        if (left == null) {
            return null;
        }
        T t = visitAndCast(left.getElement(), p);
        return t == null ? null : left.withElement(t);
    }

    /**
     * Each padded element goes through visitRightPadded, so removing an argument also removes its
     * trailing padding.
     */
    protected <T extends J> @Nullable JContainer<T> visitContainer(@Nullable JContainer<T> container, P p) {
        return container == null ? null :
                container.withPadding(ListUtils.map(container.getPadding(), e -> visitRightPadded(e, p)));
    }

    /**
     * Visits the statements of a list that ends with the whitespace {@code end}, and rebuilds their
     * holder. A statement visited to null takes its own line: it leaves in place the part of its
     * prefix before the first newline, and takes the part of the next prefix before that one's first
     * newline (its end-of-line comment). A statement that a visit replaces keeps its semicolon.
     */
    protected J visitStatements(List<Statement> statements, Space end, P p, BiFunction<List<Statement>, Space, J> rebuild) {
        // visited is filled even when nothing changes, but it is only used once some statement
        // comes back as a different object or as null.
        List<Statement> visited = new ArrayList<>(statements.size());
        boolean changed = false;
        // kept holds the start-of-line whitespace of the first statement in a run of removed ones,
        // and later removals in the same run do not overwrite it. Example: a removed statement
        // with prefix "\n\n" sets kept to "", and a following statement with prefix "  \n" gets ""
        // + "\n" = "\n", so both the blank line and the trailing spaces go.
        String kept = null;
        for (Statement statement : statements) {
            Statement s = visitAndCast(statement, p);
            // Changes are detected by identity, so a visitor that returns the same instances
            // leaves the original list in place for the rebuild.
            changed |= s != statement;
            if (s == null) {
                kept = kept == null ? lineStart(statement.getPrefix()) : kept;
                continue;
            }
            // The marker is read from the original statement and added only when the replacement
            // lacks one; an unchanged statement already carries it, so nothing is added twice.
            Optional<Semicolon> semicolon = statement.getMarkers().findFirst(Semicolon.class);
            if (semicolon.isPresent() && !s.getMarkers().findFirst(Semicolon.class).isPresent()) {
                s = s.withMarkers(s.getMarkers().add(semicolon.get()));
            }
            // The first survivor after a removal takes kept as its line start and keeps its own
            // prefix from its first newline on; if its prefix has no newline, that second part is
            // empty.
            if (kept != null) {
                s = s.withPrefix(Space.build(kept + lineEnd(s.getPrefix())));
                kept = null;
            }
            visited.add(s);
        }
        // If the last statements were removed, the leftover kept is spliced into the end
        // whitespace in the same way, so the closing brace or end of file follows the last
        // surviving line.
        return rebuild.apply(changed ? visited : statements, kept == null ? end : Space.build(kept + lineEnd(end)));
    }

    /**
     * Returns the text before the first newline, or the whole whitespace if there is none: the
     * part of a prefix that lies on the previous statement's line.
     */
    private static String lineStart(Space space) {
        int newline = space.getWhitespace().indexOf('\n');
        return newline < 0 ? space.getWhitespace() : space.getWhitespace().substring(0, newline);
    }

    /**
     * Returns the text from the first newline on, newline included, or "" if there is none.
     */
    private static String lineEnd(Space space) {
        int newline = space.getWhitespace().indexOf('\n');
        return newline < 0 ? "" : space.getWhitespace().substring(newline);
    }

    public J visitCompilationUnit(S.CompilationUnit cu, P p) {
        // The end-of-file whitespace plays the part that the closing whitespace plays for a block.
        return visitStatements(cu.getStatements(), cu.getEof(), p, (s, eof) -> cu.withStatements(s).withEof(eof));
    }

    public J visitBinary(J.Binary binary, P p) {
        return binary.withLeft(visitAndCast(binary.getLeft(), p))
                .withRight(visitAndCast(binary.getRight(), p));
    }

    public J visitBlock(J.Block block, P p) {
        return visitStatements(block.getStatements(), block.getEnd(), p, (s, end) -> block.withStatements(s).withEnd(end));
    }

    public J visitClassDeclaration(J.ClassDeclaration classDecl, P p) {
        // Children are visited in the order they appear in the declaration, and each step writes
        // into the copy made by the step before.
        J.ClassDeclaration c = classDecl.withModifiers(visitList(classDecl.getModifiers(), p));
        c = c.withName(visitAndCast(c.getName(), p));
        c = c.withTypeParameters(visitAndCast(c.getTypeParameters(), p));
        c = c.withConstructorModifiers(visitList(c.getConstructorModifiers(), p));
        // The primary constructor is a list of containers, one per parameter list, and each is
        // visited as a container.
        c = c.withPrimaryConstructor(ListUtils.map(c.getPrimaryConstructor(), list -> visitContainer(list, p)));
        c = c.withExtendsClause(visitLeftPadded(c.getExtendsClause(), p));
        // The implements clause is only mapped when present, so a declaration without one keeps
        // null.
        if (c.getImplementsClause() != null) {
            c = c.withImplementsClause(ListUtils.map(c.getImplementsClause(), i -> visitLeftPadded(i, p)));
        }
        c = c.withSelfType(visitAndCast(c.getSelfType(), p));
        return c.withBody(visitAndCast(c.getBody(), p));
    }

    public J visitControlParentheses(J.ControlParentheses<? extends J> controlParens, P p) {
        // Delegates to a generic helper so that the wildcard is captured as T, which lets the
        // padded tree be written back with its exact type.
        return visitControlParens(controlParens, p);
    }

    private <T extends J> J visitControlParens(J.ControlParentheses<T> controlParens, P p) {
        return controlParens.withPaddedTree(visitRightPadded(controlParens.getPaddedTree(), p));
    }

    /**
     * This kind, like identifiers, literals, modifiers and unknowns, has no children to visit and
     * returns the node itself, which leaves its parent unchanged.
     */
    public J visitEmpty(J.Empty empty, P p) {
        return empty;
    }

    public J visitFieldAccess(J.FieldAccess fieldAccess, P p) {
        return fieldAccess.withTarget(visitAndCast(fieldAccess.getTarget(), p))
                .withName(visitAndCast(fieldAccess.getName(), p));
    }

    public J visitIdentifier(J.Identifier identifier, P p) {
        return identifier;
    }

    public J visitIf(J.If iff, P p) {
        return iff.withIfCondition(visitAndCast(iff.getIfCondition(), p))
                .withThenPart(visitAndCast(iff.getThenPart(), p))
                .withElsePart(visitAndCast(iff.getElsePart(), p));
    }

    public J visitElse(J.If.Else elze, P p) {
        return elze.withBody(visitAndCast(elze.getBody(), p));
    }

    /**
     * The return is nullable so that an override can return null and remove the import from its
     * statement list.
     */
    public @Nullable J visitImport(J.Import importDecl, P p) {
        return importDecl.withQualid(visitAndCast(importDecl.getQualid(), p));
    }

    public J visitLiteral(J.Literal literal, P p) {
        return literal;
    }

    public J visitMethodDeclaration(J.MethodDeclaration method, P p) {
        J.MethodDeclaration m = method.withModifiers(visitList(method.getModifiers(), p));
        m = m.withName(visitAndCast(m.getName(), p));
        m = m.withTypeParameters(visitAndCast(m.getTypeParameters(), p));
        // Each parameter list is a separate container, as in f(a)(implicit b).
        m = m.withParameterLists(ListUtils.map(m.getParameterLists(), list -> visitContainer(list, p)));
        m = m.withReturnType(visitLeftPadded(m.getReturnType(), p));
        return m.withBody(visitAndCast(m.getBody(), p));
    }

    public J visitMethodInvocation(J.MethodInvocation method, P p) {
        // The order is select, name, type arguments, arguments, as they appear in a call like
        // a.f[T](x).
        J.MethodInvocation m = method.withSelect(visitAndCast(method.getSelect(), p));
        m = m.withName(visitAndCast(m.getName(), p));
        m = m.withTypeParameters(visitContainer(m.getTypeParameters(), p));
        return m.withArguments(visitContainer(m.getArguments(), p));
    }

    public J visitModifier(J.Modifier modifier, P p) {
        return modifier;
    }

    public J visitParameterizedType(J.ParameterizedType type, P p) {
        return type.withClazz(visitAndCast(type.getClazz(), p))
                .withTypeParameters(visitContainer(type.getPaddedTypeParameters(), p));
    }

    public J visitParentheses(J.Parentheses<? extends J> parens, P p) {
        return parens.withTree(visitAndCast(parens.getTree(), p));
    }

    public J visitReturn(J.Return returnStmt, P p) {
        return returnStmt.withExpression(visitAndCast(returnStmt.getExpression(), p));
    }

    public J visitSynchronized(J.Synchronized synch, P p) {
        return synch.withLock(visitAndCast(synch.getLock(), p))
                .withBody(visitAndCast(synch.getBody(), p));
    }

    public J visitThrow(J.Throw thrown, P p) {
        return thrown.withException(visitAndCast(thrown.getException(), p));
    }

    public J visitTry(J.Try tryable, P p) {
        // The body is visited first, then each catch, then the left-padded finally block.
        J.Try t = tryable.withBody(visitAndCast(tryable.getBody(), p));
        t = t.withCatches(visitList(t.getCatches(), p));
        return t.withFinallyBlock(visitLeftPadded(t.getFinallyBlock(), p));
    }

    public J visitCatch(J.Try.Catch catchClause, P p) {
        return catchClause.withParameter(visitAndCast(catchClause.getParameter(), p))
                .withBody(visitAndCast(catchClause.getBody(), p));
    }

    public J visitTypeCast(J.TypeCast typeCast, P p) {
        // The expression is visited before the target type, matching x.asInstanceOf[T], where the
        // expression comes first.
        return typeCast.withExpression(visitAndCast(typeCast.getExpression(), p))
                .withClazz(visitAndCast(typeCast.getClazz(), p));
    }

    public J visitUnknown(J.Unknown unknown, P p) {
        return unknown;
    }

    public J visitVariableDeclarations(J.VariableDeclarations multiVariable, P p) {
        J.VariableDeclarations v = multiVariable.withModifiers(visitList(multiVariable.getModifiers(), p));
        v = v.withTypeExpression(visitAndCast(v.getTypeExpression(), p));
        return v.withVariables(visitList(v.getVariables(), p));
    }

    public J visitVariable(J.VariableDeclarations.NamedVariable variable, P p) {
        return variable.withName(visitAndCast(variable.getName(), p))
                .withInitializer(visitAndCast(variable.getInitializer(), p));
    }
}
