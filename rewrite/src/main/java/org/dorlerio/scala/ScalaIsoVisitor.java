/*
 * Narrows every visit method it overrides to return the visited node's own type, by casting what
 * the matching ScalaVisitor method returns, so a subclass that calls super gets a typed node back
 * without casting. Each cast requires the base visit to return a node of that same class; any
 * other kind of node makes it throw ClassCastException.
 */
package org.dorlerio.scala;

import org.dorlerio.java.tree.J;
import org.dorlerio.scala.tree.S;

/**
 * A {@link ScalaVisitor} whose visit methods each return their own node type.
 */
public class ScalaIsoVisitor<P> extends ScalaVisitor<P> {

    /**
     * The compilation unit is the root that ScalaParser.parse returns, whether the source was
     * parsed or kept whole as one Unknown.
     */
    @Override
    public S.CompilationUnit visitCompilationUnit(S.CompilationUnit cu, P p) {
        return (S.CompilationUnit) super.visitCompilationUnit(cu, p);
    }

    @Override
    public J.Binary visitBinary(J.Binary binary, P p) {
        return (J.Binary) super.visitBinary(binary, p);
    }

    @Override
    public J.Block visitBlock(J.Block block, P p) {
        return (J.Block) super.visitBlock(block, p);
    }

    @Override
    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, P p) {
        return (J.ClassDeclaration) super.visitClassDeclaration(classDecl, p);
    }

    /**
     * The wildcard covers the different contents ScalaParser puts in control parentheses: an if
     * condition, the type of an asInstanceOf cast, and a catch parameter.
     */
    @Override
    public J.ControlParentheses<?> visitControlParentheses(J.ControlParentheses<? extends J> controlParens, P p) {
        return (J.ControlParentheses<?>) super.visitControlParentheses(controlParens, p);
    }

    @Override
    public J.Empty visitEmpty(J.Empty empty, P p) {
        return (J.Empty) super.visitEmpty(empty, p);
    }

    @Override
    public J.FieldAccess visitFieldAccess(J.FieldAccess fieldAccess, P p) {
        return (J.FieldAccess) super.visitFieldAccess(fieldAccess, p);
    }

    @Override
    public J.Identifier visitIdentifier(J.Identifier identifier, P p) {
        return (J.Identifier) super.visitIdentifier(identifier, p);
    }

    @Override
    public J.If visitIf(J.If iff, P p) {
        return (J.If) super.visitIf(iff, p);
    }

    /**
     * The else part of an If; ScalaParser builds one only when the source has an else.
     */
    @Override
    public J.If.Else visitElse(J.If.Else elze, P p) {
        return (J.If.Else) super.visitElse(elze, p);
    }

    @Override
    public J.Import visitImport(J.Import importDecl, P p) {
        return (J.Import) super.visitImport(importDecl, p);
    }

    @Override
    public J.Literal visitLiteral(J.Literal literal, P p) {
        return (J.Literal) super.visitLiteral(literal, p);
    }

    @Override
    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, P p) {
        return (J.MethodDeclaration) super.visitMethodDeclaration(method, p);
    }

    @Override
    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, P p) {
        return (J.MethodInvocation) super.visitMethodInvocation(method, p);
    }

    /**
     * ScalaParser also stores def, val and var as modifiers, plus a Final modifier with empty text
     * for a parameter without val or var.
     */
    @Override
    public J.Modifier visitModifier(J.Modifier modifier, P p) {
        return (J.Modifier) super.visitModifier(modifier, p);
    }

    @Override
    public J.ParameterizedType visitParameterizedType(J.ParameterizedType type, P p) {
        return (J.ParameterizedType) super.visitParameterizedType(type, p);
    }

    /**
     * ScalaParser builds these only around a single expression.
     */
    @Override
    public J.Parentheses<?> visitParentheses(J.Parentheses<? extends J> parens, P p) {
        return (J.Parentheses<?>) super.visitParentheses(parens, p);
    }

    @Override
    public J.Return visitReturn(J.Return returnStmt, P p) {
        return (J.Return) super.visitReturn(returnStmt, p);
    }

    @Override
    public J.Synchronized visitSynchronized(J.Synchronized synch, P p) {
        return (J.Synchronized) super.visitSynchronized(synch, p);
    }

    @Override
    public J.Throw visitThrow(J.Throw thrown, P p) {
        return (J.Throw) super.visitThrow(thrown, p);
    }

    @Override
    public J.Try visitTry(J.Try tryable, P p) {
        return (J.Try) super.visitTry(tryable, p);
    }

    /**
     * One case of a catch block: a typed parameter and the statements up to the next case.
     */
    @Override
    public J.Try.Catch visitCatch(J.Try.Catch catchClause, P p) {
        return (J.Try.Catch) super.visitCatch(catchClause, p);
    }

    @Override
    public J.TypeCast visitTypeCast(J.TypeCast typeCast, P p) {
        return (J.TypeCast) super.visitTypeCast(typeCast, p);
    }

    /**
     * An Unknown holds source text kept as it stands, from one token up to a whole file.
     */
    @Override
    public J.Unknown visitUnknown(J.Unknown unknown, P p) {
        return (J.Unknown) super.visitUnknown(unknown, p);
    }

    @Override
    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, P p) {
        return (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, p);
    }

    /**
     * One name of a val or var declaration, a parameter or a catch parameter; in "val a, b = 1"
     * only b holds the initializer.
     */
    @Override
    public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, P p) {
        return (J.VariableDeclarations.NamedVariable) super.visitVariable(variable, p);
    }
}
