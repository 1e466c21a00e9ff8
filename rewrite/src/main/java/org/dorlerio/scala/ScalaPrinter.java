/*
 * Turns a Scala tree back into source text by walking it with a visitor that appends to one shared
 * StringBuilder. Each visit method first writes the node's prefix whitespace and any search-result
 * markers through before, then its keywords, children and stored padding whitespace, so the order
 * of appends inside a method is the order the text appears. The helpers keyword, container and
 * leftPadded write separators together with the whitespace kept in padding objects. The visit
 * override appends a trailing semicolon after any node that carries a Semicolon marker.
 */
package org.dorlerio.scala;

import org.dorlerio.Tree;
import org.dorlerio.java.marker.ImplicitReturn;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JContainer;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.JRightPadded;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.marker.Semicolon;
import org.dorlerio.scala.tree.S;
import org.jspecify.annotations.Nullable;

import java.util.List;

/**
 * Prints a tree back to Scala source. A search result prints as {@code /*~~(description)~~>*\/}
 * right after the node's prefix.
 */
public class ScalaPrinter extends ScalaVisitor<StringBuilder> {

    /**
     * Each call builds a fresh printer and buffer, so separate calls share no output.
     */
    public static String print(J tree) {
        StringBuilder out = new StringBuilder();
        new ScalaPrinter().visit(tree, out);
        return out.toString();
    }

    @Override
    public @Nullable J visit(@Nullable Tree tree, StringBuilder out) {
        // The semicolon is appended only after the node and all its children have been printed,
        // and it is preceded by the marker's own whitespace; when the result is null nothing extra
        // is written.
        J j = super.visit(tree, out);
        if (j != null) {
            j.getMarkers().findFirst(Semicolon.class)
                    .ifPresent(semicolon -> out.append(semicolon.getPrefix().getWhitespace()).append(';'));
        }
        return j;
    }

    private void before(J j, StringBuilder out) {
        out.append(j.getPrefix().getWhitespace());
        for (Marker marker : j.getMarkers().getMarkers()) {
            if (marker instanceof SearchResult) {
                String description = ((SearchResult) marker).getDescription();
                out.append("/*~~").append(description == null ? "" : "(" + description + ")").append("~~>*/");
            }
        }
    }

    private void keyword(Space prefix, String keyword, StringBuilder out) {
        out.append(prefix.getWhitespace()).append(keyword);
    }

    private void visitList(List<? extends J> list, StringBuilder out) {
        for (J j : list) {
            visit(j, out);
        }
    }

    /**
     * A null container prints nothing, not even its delimiters, while an empty one prints just
     * open and close after its before whitespace. Commas go only between elements, each after that
     * element's trailing whitespace: for a, b and c this gives "(" a "," b "," c ")" with c's
     * trailing whitespace before the close.
     */
    private void container(@Nullable JContainer<? extends J> container, String open, String close, StringBuilder out) {
        if (container == null) {
            return;
        }
        keyword(container.getBefore(), open, out);
        List<? extends JRightPadded<? extends J>> elements = container.getPadding();
        for (int i = 0; i < elements.size(); i++) {
            visit(elements.get(i).getElement(), out);
            out.append(elements.get(i).getAfter().getWhitespace()).append(i < elements.size() - 1 ? "," : "");
        }
        out.append(close);
    }

    /**
     * A null value prints nothing, so optional clauses such as extends or an initializer simply
     * vanish.
     */
    private void leftPadded(@Nullable JLeftPadded<? extends J> left, String keyword, StringBuilder out) {
        if (left != null) {
            keyword(left.getBefore(), keyword, out);
            visit(left.getElement(), out);
        }
    }

    @Override
    public J visitCompilationUnit(S.CompilationUnit cu, StringBuilder out) {
        before(cu, out);
        visitList(cu.getStatements(), out);
        // End-of-file whitespace is written last so trailing blank lines and spaces survive the
        // round trip.
        out.append(cu.getEof().getWhitespace());
        return cu;
    }

    @Override
    public J visitBinary(J.Binary binary, StringBuilder out) {
        before(binary, out);
        visit(binary.getLeft(), out);
        // The symbol comes from the operator, while its leading whitespace comes from the padded
        // operator.
        keyword(binary.getPaddedOperator().getBefore(), binary.getOperator().getSymbol(), out);
        visit(binary.getRight(), out);
        return binary;
    }

    @Override
    public J visitBlock(J.Block block, StringBuilder out) {
        before(block, out);
        // A block without braces prints only its statements and end whitespace.
        out.append(block.isBraces() ? "{" : "");
        // When this block is a class body, the enclosing class's self type is printed right after
        // the opening brace and before the statements.
        Object parent = getCursor().getParentTreeCursor().getValue();
        if (parent instanceof J.ClassDeclaration) {
            visit(((J.ClassDeclaration) parent).getSelfType(), out);
        }
        visitList(block.getStatements(), out);
        out.append(block.getEnd().getWhitespace()).append(block.isBraces() ? "}" : "");
        return block;
    }

    @Override
    public J visitClassDeclaration(J.ClassDeclaration classDecl, StringBuilder out) {
        before(classDecl, out);
        visitList(classDecl.getModifiers(), out);
        keyword(classDecl.getPaddedKind().getPrefix(), classDecl.getPaddedKind().getKeyword(), out);
        visit(classDecl.getName(), out);
        visit(classDecl.getTypeParameters(), out);
        visitList(classDecl.getConstructorModifiers(), out);
        // Each primary constructor parameter list gets its own parentheses, so several lists
        // reprint as consecutive groups.
        for (JContainer<? extends J> parameters : classDecl.getPrimaryConstructor()) {
            container(parameters, "(", ")", out);
        }
        leftPadded(classDecl.getExtendsClause(), "extends", out);
        // Every implements element is printed with its own with keyword, using that element's
        // before whitespace.
        if (classDecl.getImplementsClause() != null) {
            for (JLeftPadded<? extends J> with : classDecl.getImplementsClause()) {
                leftPadded(with, "with", out);
            }
        }
        visit(classDecl.getBody(), out);
        return classDecl;
    }

    @Override
    public J visitControlParentheses(J.ControlParentheses<? extends J> controlParens, StringBuilder out) {
        before(controlParens, out);
        out.append('(');
        visit(controlParens.getTree(), out);
        // The whitespace before the closing parenthesis is held in the padded tree's after space.
        out.append(controlParens.getPaddedTree().getAfter().getWhitespace()).append(')');
        return controlParens;
    }

    @Override
    public J visitEmpty(J.Empty empty, StringBuilder out) {
        // An empty node contributes only its prefix whitespace and markers.
        before(empty, out);
        return empty;
    }

    @Override
    public J visitFieldAccess(J.FieldAccess fieldAccess, StringBuilder out) {
        before(fieldAccess, out);
        visit(fieldAccess.getTarget(), out);
        leftPadded(fieldAccess.getPaddedName(), ".", out);
        return fieldAccess;
    }

    @Override
    public J visitIdentifier(J.Identifier identifier, StringBuilder out) {
        before(identifier, out);
        out.append(identifier.getSimpleName());
        return identifier;
    }

    @Override
    public J visitIf(J.If iff, StringBuilder out) {
        before(iff, out);
        // No space is written after if; the condition's own prefix supplies it.
        out.append("if");
        visit(iff.getIfCondition(), out);
        visit(iff.getThenPart(), out);
        visit(iff.getElsePart(), out);
        return iff;
    }

    @Override
    public J visitElse(J.If.Else elze, StringBuilder out) {
        before(elze, out);
        out.append("else");
        visit(elze.getBody(), out);
        return elze;
    }

    @Override
    public J visitImport(J.Import importDecl, StringBuilder out) {
        before(importDecl, out);
        out.append("import");
        // An empty keyword makes leftPadded emit just the padding whitespace before the qualified
        // name.
        leftPadded(importDecl.getPaddedQualid(), "", out);
        return importDecl;
    }

    @Override
    public J visitLiteral(J.Literal literal, StringBuilder out) {
        before(literal, out);
        out.append(literal.getValueSource());
        return literal;
    }

    @Override
    public J visitMethodDeclaration(J.MethodDeclaration method, StringBuilder out) {
        before(method, out);
        visitList(method.getModifiers(), out);
        visit(method.getName(), out);
        visit(method.getTypeParameters(), out);
        for (JContainer<? extends J> parameters : method.getParameterLists()) {
            container(parameters, "(", ")", out);
        }
        leftPadded(method.getReturnType(), ":", out);
        // The equals sign is printed only when its prefix is present, so a declaration without one
        // goes straight to the body.
        if (method.getEqualsPrefix() != null) {
            keyword(method.getEqualsPrefix(), "=", out);
        }
        visit(method.getBody(), out);
        return method;
    }

    @Override
    public J visitMethodInvocation(J.MethodInvocation method, StringBuilder out) {
        before(method, out);
        // The dot is skipped for infix calls, so a.foo(b) and a foo b both round-trip; the dot's
        // whitespace is the select's after padding.
        if (method.getPaddedSelect() != null) {
            visit(method.getSelect(), out);
            if (!method.isInfix()) {
                keyword(method.getPaddedSelect().getAfter(), ".", out);
            }
        }
        visit(method.getName(), out);
        container(method.getTypeParameters(), "[", "]", out);
        // Without parentheses the arguments are printed back to back, with no commas and without
        // the container's before or the elements' after whitespace.
        if (method.isParentheses()) {
            container(method.getArguments(), "(", ")", out);
        } else {
            visitList(method.getArguments().getElements(), out);
        }
        return method;
    }

    @Override
    public J visitModifier(J.Modifier modifier, StringBuilder out) {
        before(modifier, out);
        out.append(modifier.getKeyword());
        return modifier;
    }

    @Override
    public J visitParameterizedType(J.ParameterizedType type, StringBuilder out) {
        before(type, out);
        visit(type.getClazz(), out);
        container(type.getPaddedTypeParameters(), "[", "]", out);
        return type;
    }

    @Override
    public J visitParentheses(J.Parentheses<? extends J> parens, StringBuilder out) {
        before(parens, out);
        out.append('(');
        visit(parens.getTree(), out);
        out.append(parens.getPaddedTree().getAfter().getWhitespace()).append(')');
        return parens;
    }

    @Override
    public J visitReturn(J.Return returnStmt, StringBuilder out) {
        before(returnStmt, out);
        // An ImplicitReturn marker suppresses the keyword, leaving only the expression.
        if (!returnStmt.getMarkers().findFirst(ImplicitReturn.class).isPresent()) {
            out.append("return");
        }
        visit(returnStmt.getExpression(), out);
        return returnStmt;
    }

    @Override
    public J visitSynchronized(J.Synchronized synch, StringBuilder out) {
        before(synch, out);
        out.append("synchronized");
        visit(synch.getLock(), out);
        visit(synch.getBody(), out);
        return synch;
    }

    @Override
    public J visitThrow(J.Throw thrown, StringBuilder out) {
        before(thrown, out);
        out.append("throw");
        visit(thrown.getException(), out);
        return thrown;
    }

    @Override
    public J visitTry(J.Try tryable, StringBuilder out) {
        before(tryable, out);
        out.append("try");
        visit(tryable.getBody(), out);
        // The catch keyword, the braces around the cases and their whitespace are printed only
        // when a catch prefix exists.
        if (tryable.getCatchPrefix() != null) {
            keyword(tryable.getCatchPrefix(), "catch", out);
            keyword(tryable.getCasesPrefix(), "{", out);
            visitList(tryable.getCatches(), out);
            keyword(tryable.getCasesEnd(), "}", out);
        }
        leftPadded(tryable.getFinallyBlock(), "finally", out);
        return tryable;
    }

    @Override
    public J visitCatch(J.Try.Catch catchClause, StringBuilder out) {
        before(catchClause, out);
        // A catch clause prints as a case: the parameter's prefix and markers, its tree, its
        // trailing whitespace, then the arrow and body.
        out.append("case");
        before(catchClause.getParameter(), out);
        visit(catchClause.getParameter().getTree(), out);
        out.append(catchClause.getParameter().getPaddedTree().getAfter().getWhitespace());
        keyword(catchClause.getArrowPrefix(), "=>", out);
        visit(catchClause.getBody(), out);
        return catchClause;
    }

    @Override
    public J visitTypeCast(J.TypeCast typeCast, StringBuilder out) {
        before(typeCast, out);
        visit(typeCast.getExpression(), out);
        // The cast is written as .asInstanceOf[T] after the expression, with the type's prefix
        // placed before the dot.
        keyword(typeCast.getClazz().getPrefix(), ".asInstanceOf[", out);
        visit(typeCast.getClazz().getTree(), out);
        out.append(typeCast.getClazz().getPaddedTree().getAfter().getWhitespace()).append(']');
        return typeCast;
    }

    @Override
    public J visitUnknown(J.Unknown unknown, StringBuilder out) {
        before(unknown, out);
        // Unknown nodes are reproduced verbatim from their stored source text.
        out.append(unknown.getSource().getText());
        return unknown;
    }

    @Override
    public J visitVariableDeclarations(J.VariableDeclarations multiVariable, StringBuilder out) {
        before(multiVariable, out);
        visitList(multiVariable.getModifiers(), out);
        List<J.VariableDeclarations.NamedVariable> variables = multiVariable.getVariables();
        // Names are comma-separated and the shared type follows only the last name, while each
        // variable keeps its own initializer: for a and b with type Int this prints a, b: Int.
        // Named variables are printed inline here rather than through visitVariable.
        for (int i = 0; i < variables.size(); i++) {
            J.VariableDeclarations.NamedVariable variable = variables.get(i);
            out.append(i > 0 ? "," : "");
            before(variable, out);
            visit(variable.getName(), out);
            if (i == variables.size() - 1) {
                leftPadded(multiVariable.getPaddedTypeExpression(), ":", out);
            }
            leftPadded(variable.getPaddedInitializer(), "=", out);
        }
        return multiVariable;
    }

    @Override
    public J visitVariable(J.VariableDeclarations.NamedVariable variable, StringBuilder out) {
        // Reached only when a named variable is visited on its own; it prints the name and
        // initializer but no type.
        before(variable, out);
        visit(variable.getName(), out);
        leftPadded(variable.getPaddedInitializer(), "=", out);
        return variable;
    }
}
