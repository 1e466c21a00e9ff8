/*
 * Defines the immutable node types of the Scala syntax tree. Each node carries an id, the
 * whitespace before it and its markers; Lombok generates getters, and withers that build changed
 * copies, so rewrites produce new trees instead of mutating shared ones. A visit goes from
 * Tree.accept to acceptScala and on to the matching ScalaVisitor method, with a generic
 * TreeVisitor adapted through ScalaVisitor.adapt. Printing and toString both delegate to
 * ScalaPrinter. JLeftPadded, JRightPadded and JContainer wrap children to keep the whitespace
 * around keywords and punctuation, and many hand-written withers return the same instance when
 * nothing changed.
 */
package org.dorlerio.java.tree;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.With;
import lombok.experimental.FieldDefaults;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaPrinter;
import org.dorlerio.scala.ScalaVisitor;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A node of a Scala source file. Each holds the whitespace before it (its prefix) and prints back
 * exactly the text it was parsed from; {@link Unknown} holds what the parser does not model.
 */
public interface J extends Tree {
    /**
     * The whitespace in front of this node; it belongs to the node, so moving or replacing a node
     * carries its leading spacing with it.
     */
    Space getPrefix();

    <J2 extends J> J2 withPrefix(Space prefix);

    <P> J acceptScala(ScalaVisitor<P> v, P p);

    /**
     * Adapts a generic TreeVisitor into a ScalaVisitor and casts the result back to R; the cast is
     * unchecked, so R must match what the visit methods really return.
     */
    @Override
    @SuppressWarnings("unchecked")
    default <R extends Tree, P> R accept(TreeVisitor<R, P> v, P p) {
        return (R) acceptScala(ScalaVisitor.adapt(v), p);
    }

    /**
     * The cursor is ignored: printing depends only on this node and its children, so
     * SourceFile.printAll's root cursor has no effect on the text.
     */
    @Override
    default String print(Cursor cursor) {
        return ScalaPrinter.print(this);
    }

    /**
     * Common base that makes toString give a node's source text, which is what appears when a node
     * is logged or shown in a failed assertion.
     */
    abstract class Node implements J {
        @Override
        public String toString() {
            return ScalaPrinter.print(this);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Binary extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        Expression left;
        /**
         * The operator is left-padded, so the whitespace before its symbol survives a change of
         * operator.
         */
        JLeftPadded<Type> operator;
        Expression right;
        @Nullable JavaType type;

        /**
         * Unwraps the operator; use getPaddedOperator to reach or change its padding.
         */
        public Type getOperator() {
            return operator.getElement();
        }

        public JLeftPadded<Type> getPaddedOperator() {
            return operator;
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitBinary(this, p);
        }

        /**
         * Each constant holds its source symbol, e.g. Equal holds "==" and And holds "&&".
         */
        public enum Type {
            Equal("=="), NotEqual("!="), LessThan("<"), GreaterThan(">"), LessThanOrEqual("<="),
            GreaterThanOrEqual(">="), Addition("+"), Subtraction("-"), Multiplication("*"),
            Division("/"), Modulo("%"), And("&&"), Or("||");

            @Getter
            private final String symbol;

            Type(String symbol) {
                this.symbol = symbol;
            }
        }
    }

    /**
     * Statements between braces; {@code braces} is false for a method body written as
     * {@code = expr} and for the body of a catch case.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Block extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        boolean braces;
        List<Statement> statements;
        Space end;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitBlock(this, p);
        }
    }

    /**
     * A class, case class, object or trait. The primary constructor's annotations and access
     * modifiers are its constructorModifiers, and its parameter lists hold
     * {@link VariableDeclarations}; `extends A` is the extends and each `with B` one implements
     * entry, each padded with the whitespace before its keyword. A self type (`this: S =>`) opening
     * the body is its selfType, printed after the body's brace.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class ClassDeclaration extends Node implements Statement {
        UUID id;
        Space prefix;
        Markers markers;
        List<Modifier> modifiers;
        Kind kind;
        Identifier name;
        @Nullable Unknown typeParameters;
        List<Modifier> constructorModifiers;
        /**
         * One container per parameter list, e.g. class A(x: Int)(y: Int) holds two.
         */
        List<JContainer<Statement>> primaryConstructor;
        @Nullable JLeftPadded<TypeTree> extendsClause;
        @Nullable List<JLeftPadded<TypeTree>> implementsClause;
        @Nullable Unknown selfType;
        @Nullable Block body;

        /**
         * Gives only the enum; getPaddedKind gives the keyword text and the whitespace before it
         * as well.
         */
        public Kind.Type getKind() {
            return kind.getType();
        }

        public Kind getPaddedKind() {
            return kind;
        }

        public @Nullable TypeTree getExtends() {
            return extendsClause == null ? null : extendsClause.getElement();
        }

        /**
         * Null removes the extends clause along with its padding. A first extends gets one space
         * before the keyword, and an existing clause keeps its padding while only its type is
         * swapped.
         */
        public ClassDeclaration withExtends(@Nullable TypeTree extendsType) {
            return withExtendsClause(extendsType == null ? null : extendsClause == null ?
                    new JLeftPadded<>(Space.build(" "), extendsType, Markers.EMPTY) : extendsClause.withElement(extendsType));
        }

        public @Nullable List<TypeTree> getImplements() {
            return implementsClause == null ? null :
                    implementsClause.stream().map(JLeftPadded::getElement).collect(Collectors.toList());
        }

        /**
         * Keeps the keyword padding of each entry; the same instance comes back when no entry changed.
         */
        public ClassDeclaration withImplements(@Nullable List<TypeTree> types) {
            // Null drops every with entry together with its padding.
            if (types == null) {
                return withImplementsClause(null);
            }
            List<JLeftPadded<TypeTree>> padded = new ArrayList<>();
            // Entry i reuses the padding of old entry i, and entries past the old size get a
            // single space. E.g. two old entries and three new types keep both old paddings and
            // give the third one space; a shorter list drops the trailing paddings.
            for (int i = 0; i < types.size(); i++) {
                padded.add(implementsClause != null && i < implementsClause.size() ?
                        implementsClause.get(i).withElement(types.get(i)) :
                        new JLeftPadded<>(Space.build(" "), types.get(i), Markers.EMPTY));
            }
            return padded.equals(implementsClause) ? this : withImplementsClause(padded);
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitClassDeclaration(this, p);
        }

        /**
         * The keyword: `class`, `object` or `trait`, with the whitespace before it.
         */
        @Getter
        @With
        @AllArgsConstructor
        @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
        public static final class Kind {
            /**
             * The whitespace before the keyword, kept apart from the node's own prefix, which
             * precedes any modifiers.
             */
            Space prefix;
            String keyword;
            Type type;

            public enum Type {
                Class, Interface
            }
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class ControlParentheses<J2 extends J> extends Node implements Expression {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Right-padded, so the whitespace before the closing parenthesis is kept.
         */
        JRightPadded<J2> tree;

        public J2 getTree() {
            return tree.getElement();
        }

        public JRightPadded<J2> getPaddedTree() {
            return tree;
        }

        /**
         * Routes through withPaddedTree, which keeps this only when handed the very wrapper
         * already held; whether an unchanged element gives that depends on what withElement
         * returns.
         */
        public ControlParentheses<J2> withTree(J2 t) {
            return withPaddedTree(tree.withElement(t));
        }

        public ControlParentheses<J2> withPaddedTree(JRightPadded<J2> t) {
            // An identity check: a wrapper that is equal but distinct still builds a new node.
            return t == tree ? this : new ControlParentheses<>(id, prefix, markers, t);
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitControlParentheses(this, p);
        }
    }

    /**
     * What prints nothing but its prefix, such as the inside of `()`.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Empty extends Node implements Expression, Statement, TypeTree {
        UUID id;
        Space prefix;
        Markers markers;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitEmpty(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class FieldAccess extends Node implements Expression, Statement, TypeTree {
        UUID id;
        Space prefix;
        Markers markers;
        Expression target;
        /**
         * Left-padded, so a rename through withName keeps the whitespace held in front of the
         * name.
         */
        JLeftPadded<Identifier> name;
        @Nullable JavaType type;

        public Identifier getName() {
            return name.getElement();
        }

        public JLeftPadded<Identifier> getPaddedName() {
            return name;
        }

        public FieldAccess withName(Identifier n) {
            // Reuses this node when given the same Identifier instance, and otherwise keeps the
            // existing padding.
            return n == name.getElement() ? this : new FieldAccess(id, prefix, markers, target, name.withElement(n), type);
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitFieldAccess(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Identifier extends Node implements Expression, Statement, TypeTree {
        UUID id;
        Space prefix;
        Markers markers;
        List<J> annotations;
        String simpleName;
        /**
         * Both types are nullable and stay null wherever no type was attributed.
         */
        @Nullable JavaType type;
        @Nullable JavaType fieldType;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitIdentifier(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class If extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Held in ControlParentheses, so the condition's parentheses and the whitespace inside
         * them are kept.
         */
        ControlParentheses<Expression> ifCondition;
        Statement thenPart;
        /**
         * Null when the if has no else branch.
         */
        @Nullable Else elsePart;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitIf(this, p);
        }

        @Getter
        @With
        @AllArgsConstructor
        @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
        public static final class Else extends Node {
            UUID id;
            Space prefix;
            Markers markers;
            Statement body;

            @Override
            public <P> J acceptScala(ScalaVisitor<P> v, P p) {
                return v.visitElse(this, p);
            }
        }
    }

    /**
     * `import a.b.C`: the qualid prints exactly `a.b.C`; the whitespace after the keyword is the
     * padding before it.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Import extends Node implements Statement {
        UUID id;
        Space prefix;
        Markers markers;
        JLeftPadded<FieldAccess> qualid;

        public FieldAccess getQualid() {
            return qualid.getElement();
        }

        public JLeftPadded<FieldAccess> getPaddedQualid() {
            return qualid;
        }

        /**
         * Same qualid instance gives back this node; a new one keeps the whitespace after the
         * import keyword.
         */
        public Import withQualid(FieldAccess q) {
            return q == qualid.getElement() ? this : new Import(id, prefix, markers, qualid.withElement(q));
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitImport(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Literal extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * value may be null, while valueSource keeps the text exactly as written, so two spellings
         * of one value print back differently.
         */
        @Nullable Object value;
        String valueSource;
        JavaType.Primitive type;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitLiteral(this, p);
        }
    }

    /**
     * A def. Its keywords (`def` among them) are modifiers; each parameter list is a container;
     * the return type is padded with the whitespace before its colon, and the body with the
     * whitespace before `=` (null for procedure syntax `def f {..}`).
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class MethodDeclaration extends Node implements Statement {
        UUID id;
        Space prefix;
        Markers markers;
        List<Modifier> modifiers;
        Identifier name;
        @Nullable Unknown typeParameters;
        List<JContainer<Statement>> parameterLists;
        @Nullable JLeftPadded<TypeTree> returnType;
        @Nullable Space equalsPrefix;
        @Nullable Block body;

        /**
         * Flattens all parameter lists in order into a fresh list, e.g. (a, b)(c) gives [a, b, c];
         * changing the result does not change the node.
         */
        public List<Statement> getParameters() {
            List<Statement> parameters = new ArrayList<>();
            for (JContainer<Statement> list : parameterLists) {
                parameters.addAll(list.getElements());
            }
            return parameters;
        }

        public @Nullable TypeTree getReturnTypeExpression() {
            return returnType == null ? null : returnType.getElement();
        }

        /**
         * Null removes the return type with the whitespace before its colon.
         */
        public MethodDeclaration withReturnTypeExpression(@Nullable TypeTree type) {
            // A first return type gets empty padding before its colon, while replacing one keeps
            // the padding it had.
            return withReturnType(type == null ? null : returnType == null ?
                    new JLeftPadded<>(Space.EMPTY, type, Markers.EMPTY) : returnType.withElement(type));
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitMethodDeclaration(this, p);
        }
    }

    /**
     * A call: `f(a)`, `a.f(b)`, `a.f { .. }`, or an infix operator `a op b` (no dot, the argument
     * unbracketed). The select is padded with the whitespace before its dot.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class MethodInvocation extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Null for a call with no receiver, such as f(a).
         */
        @Nullable JRightPadded<Expression> select;
        Identifier name;
        @Nullable JContainer<Expression> typeParameters;
        JContainer<Expression> arguments;
        boolean infix;
        boolean parentheses;

        public @Nullable Expression getSelect() {
            return select == null ? null : select.getElement();
        }

        public @Nullable JRightPadded<Expression> getPaddedSelect() {
            return select;
        }

        /**
         * The same select gives back this node. Null drops the receiver; a first receiver is
         * wrapped by JRightPadded.build, and a replaced one keeps the old padding.
         */
        public MethodInvocation withSelect(@Nullable Expression s) {
            return s == getSelect() ? this : new MethodInvocation(id, prefix, markers,
                    s == null ? null : select == null ? JRightPadded.build(s) : select.withElement(s),
                    name, typeParameters, arguments, infix, parentheses);
        }

        public String getSimpleName() {
            return name.getSimpleName();
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitMethodInvocation(this, p);
        }
    }

    /**
     * A keyword before a declaration. `val` is Final, `var` and `def` are LanguageExtension; a
     * parameter without val or var has a Final modifier with an empty keyword. Annotations are
     * kept as LanguageExtension modifiers holding their text.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Modifier extends Node {
        UUID id;
        Space prefix;
        Markers markers;
        String keyword;
        Type type;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitModifier(this, p);
        }

        public enum Type {
            /**
             * Final also stands for val and for a bare parameter; LanguageExtension covers var,
             * def and annotations.
             */
            Final, Private, Protected, Abstract, LanguageExtension
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class ParameterizedType extends Node implements Expression, TypeTree {
        UUID id;
        Space prefix;
        Markers markers;
        TypeTree clazz;
        JContainer<Expression> typeParameters;

        /**
         * Unwraps the container; getPaddedTypeParameters keeps the brackets' whitespace.
         */
        public List<Expression> getTypeParameters() {
            return typeParameters.getElements();
        }

        public JContainer<Expression> getPaddedTypeParameters() {
            return typeParameters;
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitParameterizedType(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Parentheses<J2 extends J> extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Right-padded, so the whitespace before the closing parenthesis is kept.
         */
        JRightPadded<J2> tree;

        public J2 getTree() {
            return tree.getElement();
        }

        public JRightPadded<J2> getPaddedTree() {
            return tree;
        }

        /**
         * Compares the element itself, unlike ControlParentheses.withTree, so passing the held
         * element always returns this.
         */
        public Parentheses<J2> withTree(J2 t) {
            return t == tree.getElement() ? this : new Parentheses<>(id, prefix, markers, tree.withElement(t));
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitParentheses(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Return extends Node implements Statement, Expression {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Null for a bare return; with an ImplicitReturn marker only the expression prints.
         */
        @Nullable Expression expression;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitReturn(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Synchronized extends Node implements Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Held in ControlParentheses, so the lock expression keeps its parentheses and inner
         * whitespace.
         */
        ControlParentheses<Expression> lock;
        Block body;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitSynchronized(this, p);
        }
    }

    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Throw extends Node implements Statement, Expression {
        UUID id;
        Space prefix;
        Markers markers;
        Expression exception;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitThrow(this, p);
        }
    }

    /**
     * try/catch/finally. `catch {` and its closing brace belong to the Try: catchPrefix is the
     * whitespace before `catch` (null without a catch), casesPrefix before `{` and casesEnd before
     * `}`; each `case name: Type =>` is a {@link Catch}.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Try extends Node implements Statement, Expression {
        UUID id;
        Space prefix;
        Markers markers;
        Block body;
        /**
         * Null marks a try without catch; casesPrefix and casesEnd are then still required fields.
         */
        @Nullable Space catchPrefix;
        Space casesPrefix;
        List<Catch> catches;
        Space casesEnd;
        @Nullable JLeftPadded<Block> finallyBlock;

        public @Nullable Block getFinally() {
            return finallyBlock == null ? null : finallyBlock.getElement();
        }

        /**
         * The same block gives back this node. Null removes the finally along with its padding; a
         * first finally gets one space before the keyword, and a replaced one keeps its padding.
         */
        public Try withFinally(@Nullable Block f) {
            return f == getFinally() ? this : withFinallyBlock(f == null ? null : finallyBlock == null ?
                    new JLeftPadded<>(Space.build(" "), f, Markers.EMPTY) : finallyBlock.withElement(f));
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitTry(this, p);
        }

        /**
         * `case name: Type => statements`; the parameter prints without parentheses and the body
         * without braces.
         */
        @Getter
        @With
        @AllArgsConstructor
        @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
        public static final class Catch extends Node {
            UUID id;
            Space prefix;
            Markers markers;
            /**
             * Typed as ControlParentheses although, as the doc says, the parameter prints without
             * parentheses.
             */
            ControlParentheses<VariableDeclarations> parameter;
            /**
             * The whitespace before the => that ends the case pattern.
             */
            Space arrowPrefix;
            Block body;

            @Override
            public <P> J acceptScala(ScalaVisitor<P> v, P p) {
                return v.visitCatch(this, p);
            }
        }
    }

    /**
     * `x.asInstanceOf[T]`: the clazz's prefix is the whitespace before the dot.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class TypeCast extends Node implements Expression, Statement {
        UUID id;
        Space prefix;
        Markers markers;
        /**
         * Held in ControlParentheses; TypeCast's doc says its prefix is the whitespace before the
         * dot.
         */
        ControlParentheses<TypeTree> clazz;
        Expression expression;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitTypeCast(this, p);
        }
    }

    /**
     * Source the parser does not model, kept as its exact text.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class Unknown extends Node implements Statement, Expression, TypeTree {
        UUID id;
        Space prefix;
        Markers markers;
        Source source;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitUnknown(this, p);
        }

        /**
         * Value semantics: two Sources with the same text are equal.
         */
        @lombok.Value
        public static class Source {
            String text;
        }
    }

    /**
     * `val`/`var` declarations and parameters: modifiers, one variable or several (`val a, b = 0`, the
     * initializer on the last), then the type padded with the whitespace before its colon, printed
     * between the last name and its initializer.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class VariableDeclarations extends Node implements Statement {
        UUID id;
        Space prefix;
        Markers markers;
        List<Modifier> modifiers;
        /**
         * Null when no type is written, e.g. val x = 1.
         */
        @Nullable JLeftPadded<TypeTree> typeExpression;
        /**
         * Several names share one type and modifiers, e.g. val a, b = 0 has two entries with the
         * initializer on the last.
         */
        List<NamedVariable> variables;

        public @Nullable TypeTree getTypeExpression() {
            return typeExpression == null ? null : typeExpression.getElement();
        }

        public @Nullable JLeftPadded<TypeTree> getPaddedTypeExpression() {
            return typeExpression;
        }

        /**
         * A first type gets empty padding before its colon, while replacing one keeps the padding
         * it had.
         */
        public VariableDeclarations withTypeExpression(@Nullable TypeTree t) {
            return t == getTypeExpression() ? this : new VariableDeclarations(id, prefix, markers, modifiers,
                    t == null ? null : typeExpression == null ? new JLeftPadded<>(Space.EMPTY, t, Markers.EMPTY) :
                            typeExpression.withElement(t), variables);
        }

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitVariableDeclarations(this, p);
        }

        /**
         * The name, and the initializer padded with the whitespace before `=`.
         */
        @Getter
        @With
        @AllArgsConstructor
        @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
        public static final class NamedVariable extends Node {
            UUID id;
            Space prefix;
            Markers markers;
            Identifier name;
            /**
             * Null when no = follows, such as for a parameter without a default.
             */
            @Nullable JLeftPadded<Expression> initializer;

            public String getSimpleName() {
                return name.getSimpleName();
            }

            public @Nullable Expression getInitializer() {
                return initializer == null ? null : initializer.getElement();
            }

            public @Nullable JLeftPadded<Expression> getPaddedInitializer() {
                return initializer;
            }

            /**
             * The same initializer gives back this node. A first initializer gets one space before
             * =, and a replaced one keeps its padding.
             */
            public NamedVariable withInitializer(@Nullable Expression init) {
                return init == getInitializer() ? this : new NamedVariable(id, prefix, markers, name,
                        init == null ? null : initializer == null ? new JLeftPadded<>(Space.build(" "), init, Markers.EMPTY) :
                                initializer.withElement(init));
            }

            @Override
            public <P> J acceptScala(ScalaVisitor<P> v, P p) {
                return v.visitVariable(this, p);
            }
        }
    }
}
