/*
 * Parses Scala text into a lossless tree: lex first turns the whole source into tokens with
 * offsets, then recursive descent walks them with a token index pos and a source offset cursor.
 * Each node takes the text between cursor and its first token as its prefix through whitespace(),
 * and next() refuses a token whose preceding whitespace was not taken. Unmodelled code throws the
 * shared FAIL, which statementOrUnknown, orUnknown and orGroupUnknown catch, resetting to a mark
 * and rescanning the same tokens as a J.Unknown. The newlines flag, saved and restored around
 * brackets, decides whether a line break ends an expression.
 */
package org.dorlerio.scala;

import org.dorlerio.Tree;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JContainer;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.JRightPadded;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.marker.Semicolon;
import org.dorlerio.scala.tree.S;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.dorlerio.java.tree.Space.EMPTY;

/**
 * Turns Scala source into a lossless {@link S.CompilationUnit}. What it does not model becomes a
 * {@link J.Unknown} holding the exact text of the smallest statement, argument or initializer
 * that holds it, so the rest of the file stays modelled.
 */
public class ScalaParser {

    /**
     * Returns the parsed unit only when its printed form equals the source character for
     * character; any RuntimeException, ParseFail included, or a mismatch leads to the
     * single-Unknown unit instead.
     */
    public S.CompilationUnit parse(Path sourcePath, String source) {
        try {
            S.CompilationUnit cu = new Parser(source).compilationUnit(sourcePath);
            if (cu.printAll().equals(source)) {
                return cu;
            }
        } catch (RuntimeException ignored) {
            // the whole file is kept as one Unknown below
        }
        // The fallback holds the whole text as one Unknown with an empty prefix and end space, so
        // the unit still covers every character of input the parser cannot handle.
        return new S.CompilationUnit(Tree.randomId(), EMPTY, Markers.EMPTY, sourcePath,
                singletonList(new J.Unknown(Tree.randomId(), EMPTY, Markers.EMPTY, new J.Unknown.Source(source))),
                EMPTY);
    }

    /**
     * The run from LPAREN to DOT must keep the order of the characters in "()[]{},;." because lex
     * picks a punctuation token's kind by that character's index added to LPAREN's ordinal.
     */
    private enum Kind {
        ID, OP, KW, INT, LONG, DOUBLE, FLOAT, CHAR, STRING, INTERPOLATED, SYMBOL, XML,
        LPAREN, RPAREN, LBRACK, RBRACK, LBRACE, RBRACE, COMMA, SEMI, DOT, OTHER, EOF
    }

    /**
     * A lexed token: start and end are source offsets with end exclusive, text is the source
     * between them, and newlineBefore tells whether a line break appeared in the whitespace or
     * comments since the previous token. The list lex builds always ends with one EOF token.
     */
    private static final class Token {
        final Kind kind;
        final String text;
        final int start;
        final int end;
        final boolean newlineBefore;

        Token(Kind kind, String text, int start, int end, boolean newlineBefore) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
            this.newlineBefore = newlineBefore;
        }
    }

    /**
     * Words lexed as KW instead of ID; primary turns true, false and null into literals and this
     * and super into identifiers.
     */
    private static final Set<String> KEYWORDS = Set.of("abstract", "case", "catch", "class", "def", "do", "else",
            "extends", "false", "final", "finally", "for", "forSome", "if", "implicit", "import", "lazy", "macro", "match",
            "new", "null", "object", "override", "package", "private", "protected", "return", "sealed", "super",
            "this", "throw", "trait", "try", "true", "type", "val", "var", "while", "with", "yield");
    /**
     * An operator run whose whole text is one of these becomes a KW token, so infix, which takes
     * only OP and ID tokens as operators, never treats = or => as one; a longer run such as == or
     * ::= stays OP.
     */
    private static final Set<String> RESERVED_OPERATORS = Set.of(":", "=", "=>", "<-", "<:", "<%", ">:", "#", "@", "⇒", "←");
    /**
     * ASCII operator characters; operatorChar also admits Unicode math and other symbols.
     */
    private static final String OPERATOR_CHARS = "!#%&*+-/:<=>?@\\^|~";
    /**
     * Tokens that cannot begin a statement, so a newline before them does not end one.
     */
    private static final Set<String> NOT_STATEMENT_START = Set.of("catch", "else", "extends", "finally", "forSome",
            "match", "with", "yield", ":", "=", "=>", "<-", "<:", "<%", ">:", "#", "⇒");
    /**
     * Keywords taken as modifiers before a declaration; case counts only before class or object,
     * as caseClause decides.
     */
    private static final Set<String> MODIFIERS = Set.of("abstract", "final", "sealed", "implicit", "lazy",
            "override", "private", "protected", "case");
    /**
     * A lone - directly touching a number makes a negative literal instead; any other use of these
     * starts a prefix expression, kept as an Unknown.
     */
    private static final Set<String> PREFIX_OPERATORS = Set.of("!", "-", "+", "~");
    /**
     * Operators with a J.Binary.Type; infix builds any other operator as a one-argument
     * MethodInvocation.
     */
    private static final Map<String, J.Binary.Type> BINARY = Map.ofEntries(
            Map.entry("==", J.Binary.Type.Equal), Map.entry("!=", J.Binary.Type.NotEqual),
            Map.entry("<", J.Binary.Type.LessThan), Map.entry(">", J.Binary.Type.GreaterThan),
            Map.entry("<=", J.Binary.Type.LessThanOrEqual), Map.entry(">=", J.Binary.Type.GreaterThanOrEqual),
            Map.entry("+", J.Binary.Type.Addition), Map.entry("-", J.Binary.Type.Subtraction),
            Map.entry("*", J.Binary.Type.Multiplication), Map.entry("/", J.Binary.Type.Division),
            Map.entry("%", J.Binary.Type.Modulo), Map.entry("&&", J.Binary.Type.And),
            Map.entry("||", J.Binary.Type.Or));

    /**
     * Thrown where the source leaves what the parser models; the nearest statement, argument or
     * initializer then becomes an Unknown.
     */
    private static final class ParseFail extends RuntimeException {
        /**
         * No cause, no suppression and no stack trace, so the one shared FAIL instance is cheap to
         * throw and carries nothing from where it was thrown.
         */
        ParseFail() {
            super(null, null, false, false);
        }
    }

    private static final ParseFail FAIL = new ParseFail();

    private static final class Parser {
        private final String src;
        /**
         * Ends with the EOF token, which peek falls back to and next refuses to pass.
         */
        private final List<Token> tokens;
        /**
         * Index of the current token; mark and reset save and restore it together with cursor and
         * newlines.
         */
        private int pos;
        /**
         * The offset up to which the source has been taken into the tree.
         */
        private int cursor;
        /**
         * Whether a newline can end an expression here: inside braces, not inside parentheses or
         * brackets.
         */
        private boolean newlines = true;

        /**
         * Lexes the whole source at once; parsing starts at the first token with cursor 0, so the
         * first statement's prefix holds any leading whitespace.
         */
        Parser(String src) {
            this.src = src;
            this.tokens = lex(src);
        }

        // ---------------------------------------------------------------- lexer

        private static List<Token> lex(String s) {
            List<Token> out = new ArrayList<>();
            int n = s.length();
            int i = 0;
            // Set by a line break in whitespace or inside a block comment and cleared after each
            // token, so it becomes the next token's newlineBefore.
            boolean newline = false;
            // Each pass skips whitespace and comments, then reads one token; the loop returns only
            // after adding EOF.
            while (true) {
                while (i < n) {
                    char c = s.charAt(i);
                    if (c == '\n') {
                        newline = true;
                        i++;
                    } else if (Character.isWhitespace(c)) {
                        i++;
                    } else if (s.startsWith("//", i)) {
                        // A line comment stops before its line break, which the next pass then
                        // counts as a newline.
                        while (i < n && s.charAt(i) != '\n') {
                            i++;
                        }
                    } else if (s.startsWith("/*", i)) {
                        int depth = 1;
                        i += 2;
                        while (i < n && depth > 0) {
                            if (s.startsWith("/*", i)) {
                                depth++;
                                i += 2;
                            } else if (s.startsWith("*/", i)) {
                                depth--;
                                i += 2;
                            } else {
                                newline |= s.charAt(i) == '\n';
                                i++;
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (i >= n) {
                    // EOF sits at the source length with empty text, and its newlineBefore records
                    // a trailing line break.
                    out.add(new Token(Kind.EOF, "", n, n, newline));
                    return out;
                }
                int start = i;
                char c = s.charAt(i);
                Kind kind;
                if (c == '`') {
                    // A backquoted identifier includes both backquotes; with no closing one it
                    // runs to the end of the source.
                    int close = s.indexOf('`', i + 1);
                    i = close < 0 ? n : close + 1;
                    kind = Kind.ID;
                } else if (identStart(c)) {
                    while (i < n && identPart(s.charAt(i))) {
                        i++;
                    }
                    // An identifier of two or more characters ending in _ takes the operator
                    // characters that follow: "foo_!" is one ID, while a lone "_" is not extended.
                    if (s.charAt(i - 1) == '_' && i - start > 1) {
                        while (i < n && operatorChar(s.charAt(i))) {
                            i++;
                        }
                    }
                    // An identifier touching a double quote is an interpolator, so s"x$y" is one
                    // INTERPOLATED token; primary has no case for that kind, so it ends up inside
                    // an Unknown.
                    if (i < n && s.charAt(i) == '"') {
                        i = interpolated(s, i);
                        kind = Kind.INTERPOLATED;
                    } else {
                        kind = KEYWORDS.contains(s.substring(start, i)) ? Kind.KW : Kind.ID;
                    }
                } else if (Character.isDigit(c)) {
                    boolean decimal = false;
                    // Hex literal: hex digits and underscores only, no fraction or exponent, so
                    // "0xFFL" reads FF and the L suffix makes it LONG; an f or d after 0x is read
                    // as a hex digit, not a suffix.
                    if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                        i += 2;
                        while (i < n && (Character.digit(s.charAt(i), 16) >= 0 || s.charAt(i) == '_')) {
                            i++;
                        }
                    } else {
                        i = digits(s, i);
                        // A fraction needs a digit after the dot, so "1.toString" stays INT
                        // followed by DOT, while "1.5" is DOUBLE.
                        if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
                            i = digits(s, i + 1);
                            decimal = true;
                        }
                        // An exponent is taken only when a digit follows the e and an optional
                        // sign: "2e-3" is DOUBLE, but in "2e" the e is left for the next token.
                        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                            int j = i + 1;
                            if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                                j++;
                            }
                            if (j < n && Character.isDigit(s.charAt(j))) {
                                i = digits(s, j);
                                decimal = true;
                            }
                        }
                    }
                    // Examples: "10L" is LONG, "1.5f" FLOAT, "3d" DOUBLE, "3" INT and "3e2"
                    // DOUBLE.
                    char suffix = i < n ? s.charAt(i) : ' ';
                    if (suffix == 'L' || suffix == 'l') {
                        kind = Kind.LONG;
                        i++;
                    } else if (suffix == 'f' || suffix == 'F') {
                        kind = Kind.FLOAT;
                        i++;
                    } else if (suffix == 'd' || suffix == 'D') {
                        kind = Kind.DOUBLE;
                        i++;
                    } else {
                        kind = decimal ? Kind.DOUBLE : Kind.INT;
                    }
                } else if (c == '"') {
                    i = string(s, i);
                    kind = Kind.STRING;
                } else if (c == '\'') {
                    if (i + 1 < n && s.charAt(i + 1) == '\\') {
                        // For an escaped char the closing quote is searched from the fourth
                        // character, so '\'' ends at its last quote, not at the escaped one.
                        int close = s.indexOf('\'', i + 3);
                        i = close < 0 ? n : close + 1;
                        kind = Kind.CHAR;
                    } else if (i + 2 < n && s.charAt(i + 2) == '\'') {
                        // A plain char is exactly three characters, as 'a'.
                        i += 3;
                        kind = Kind.CHAR;
                    } else if (i + 1 < n && identStart(s.charAt(i + 1))) {
                        // A quote before an identifier start that is not a char makes a symbol
                        // such as 'sym.
                        i++;
                        while (i < n && identPart(s.charAt(i))) {
                            i++;
                        }
                        kind = Kind.SYMBOL;
                    } else {
                        // Any other quote is a one-character OTHER token.
                        i++;
                        kind = Kind.OTHER;
                    }
                } else if (c == '<' && i + 1 < n && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '_') &&
                           (i == 0 || " \t\r\n({".indexOf(s.charAt(i - 1)) >= 0) && xml(s, i) > 0) {
                    // XML needs a < touching a letter or _, at the start of the source or after
                    // whitespace, ( or {, and a closing tag that xml() finds; so "a<b" and "a < b"
                    // stay operators, while "(<p>{x}</p>)" gives one XML token.
                    i = xml(s, i);
                    kind = Kind.XML;
                } else if ("()[]{},;.".indexOf(c) >= 0) {
                    i++;
                    // Maps the character to LPAREN plus its index: "," is index 6, giving COMMA.
                    kind = Kind.values()[Kind.LPAREN.ordinal() + "()[]{},;.".indexOf(c)];
                } else if (operatorChar(c)) {
                    while (i < n && operatorChar(s.charAt(i)) && !s.startsWith("//", i) && !s.startsWith("/*", i)) {
                        i++;
                    }
                    if (i == start) {
                        i++;
                    }
                    // Only an exact match is reserved: "=" and "=>" become KW, "==" and "=>>" stay
                    // OP.
                    kind = RESERVED_OPERATORS.contains(s.substring(start, i)) ? Kind.KW : Kind.OP;
                } else {
                    i++;
                    kind = Kind.OTHER;
                }
                String text = s.substring(start, i);
                // An unclosed string or char becomes OTHER, which primary rejects, so the
                // construct holding it becomes an Unknown.
                if ((kind == Kind.STRING || kind == Kind.CHAR) && !terminated(text)) {
                    kind = Kind.OTHER;
                }
                out.add(new Token(kind, text, start, i, newline));
                newline = false;
            }
        }

        private static boolean identStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        private static boolean identPart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }

        private static boolean operatorChar(char c) {
            return OPERATOR_CHARS.indexOf(c) >= 0 || Character.getType(c) == Character.MATH_SYMBOL ||
                   Character.getType(c) == Character.OTHER_SYMBOL;
        }

        /**
         * Works for strings and chars alike: a triple-quoted literal needs at least six characters
         * ending in three quotes, any other at least two ending in its opening quote, so a lone "
         * or "abc is not terminated.
         */
        private static boolean terminated(String literal) {
            String quote = literal.substring(0, literal.startsWith("\"\"\"") ? 3 : 1);
            return literal.length() >= 2 * quote.length() && literal.endsWith(quote);
        }

        private static int digits(String s, int i) {
            // Underscores count as digits, as in 1_000; literal strips them before parsing.
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                i++;
            }
            return i;
        }

        private static int string(String s, int i) {
            int n = s.length();
            // A triple-quoted string ends at the first three quotes and takes any quotes right
            // after them, so """a"""" ends after all four closing quotes.
            if (s.startsWith("\"\"\"", i)) {
                int close = s.indexOf("\"\"\"", i + 3);
                i = close < 0 ? n : close + 3;
                while (i < n && s.charAt(i) == '"') {
                    i++;
                }
                return i;
            }
            i++;
            // A single-line string skips the character after each backslash and stops at a line
            // break, leaving the break out.
            while (i < n && s.charAt(i) != '"' && s.charAt(i) != '\n') {
                i += s.charAt(i) == '\\' ? 2 : 1;
            }
            // Takes the closing quote when there is one; min keeps the result within the source
            // when a final backslash has stepped past its end.
            return Math.min(n, i + (i < n && s.charAt(i) == '"' ? 1 : 0));
        }

        /**
         * An interpolated string from its opening quote, `${..}` parts included.
         */
        private static int interpolated(String s, int i) {
            int n = s.length();
            boolean triple = s.startsWith("\"\"\"", i);
            i += triple ? 3 : 1;
            while (i < n) {
                char c = s.charAt(i);
                // A closing triple quote also takes any extra quotes right after it, as string()
                // does.
                if (triple ? s.startsWith("\"\"\"", i) : c == '"') {
                    i += triple ? 3 : 1;
                    while (triple && i < n && s.charAt(i) == '"') {
                        i++;
                    }
                    return i;
                } else if (!triple && c == '\n') {
                    // An unclosed single-line interpolation stops before the line break; its token
                    // is not checked for termination the way STRING and CHAR are.
                    return i;
                } else if (c == '$' && i + 1 < n && s.charAt(i + 1) == '{') {
                    // ${ hands over to braces, so a quote or closing brace inside the embedded
                    // expression does not end the string.
                    i = braces(s, i + 1);
                } else {
                    // A $ always skips the character after it, as in $$ or $x; a backslash does so
                    // only outside triple quotes.
                    i += (c == '\\' && !triple) || c == '$' ? 2 : 1;
                }
            }
            return n;
        }

        /**
         * A Scala expression in braces from its opening brace, strings in it included.
         */
        private static int braces(String s, int i) {
            // Needs the opening brace at i; depth counts braces while string() skips string
            // literals, so in ${a + "}"} the quoted brace does not close it. Returns the offset
            // after the matching brace, or the source length when none closes it.
            int depth = 0;
            do {
                char d = s.charAt(i);
                if (d == '{') {
                    depth++;
                } else if (d == '}') {
                    depth--;
                } else if (d == '"') {
                    // The -1 offsets the i++ below, so i lands just after the string.
                    i = string(s, i) - 1;
                }
                i++;
            } while (i < s.length() && depth > 0);
            return i;
        }

        /**
         * An XML literal from the `<` of its element to the end of its closing tag, or -1 where
         * nothing closes it.
         */
        private static int xml(String s, int i) {
            int n = s.length();
            int depth = 0;
            while (i < n) {
                // Comments and CDATA sections are skipped whole; the third character, - or [,
                // tells which closer to search for.
                if (s.startsWith("<!--", i) || s.startsWith("<![CDATA[", i)) {
                    int close = s.indexOf(s.charAt(i + 2) == '-' ? "-->" : "]]>", i);
                    if (close < 0) {
                        return -1;
                    }
                    i = close + 3;
                } else if (s.charAt(i) == '<') {
                    // A tag runs to its >; braces and quoted attribute values inside it are
                    // skipped, so a > within them does not end the tag.
                    boolean closing = s.startsWith("</", i);
                    while (++i < n && s.charAt(i) != '>') {
                        char c = s.charAt(i);
                        if (c == '{') {
                            i = braces(s, i) - 1;
                        } else if (c == '"' || c == '\'') {
                            i = s.indexOf(c, i + 1);
                            if (i < 0) {
                                return -1;
                            }
                        }
                    }
                    if (i >= n) {
                        return -1;
                    }
                    // An opening tag adds 1, a closing one subtracts 1, a self-closing one adds 0:
                    // "<a><b/></a>" goes 1, 1, 0 and ends after </a>, and a lone "<br/>" ends
                    // right after itself.
                    depth += closing ? -1 : s.charAt(i - 1) == '/' ? 0 : 1;
                    i++;
                    if (depth == 0) {
                        return i;
                    }
                } else {
                    // Text between tags is skipped a character at a time, with brace expressions
                    // taken whole.
                    i = s.charAt(i) == '{' ? braces(s, i) : i + 1;
                }
            }
            return -1;
        }

        // ---------------------------------------------------------------- token access

        private Token tok() {
            return tokens.get(pos);
        }

        private Token peek(int ahead) {
            // Past the end it returns the EOF token.
            return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
        }

        private boolean is(String text) {
            Token t = tok();
            return t.text.equals(text) && t.kind != Kind.STRING && t.kind != Kind.EOF;
        }

        private boolean is(Kind kind) {
            return tok().kind == kind;
        }

        /**
         * The whitespace and comments before the current token, taken into the tree.
         */
        private Space whitespace() {
            // Everything from cursor up to the current token, comments included, becomes the
            // Space; calling it again before next() gives EMPTY.
            Space space = Space.build(src.substring(cursor, tok().start));
            cursor = tok().start;
            return space;
        }

        private Token next() {
            Token t = tok();
            // Refuses a token whose preceding whitespace has not been taken with whitespace(): in
            // "a b", after a is taken cursor is 1, so next() for b at offset 2 fails. It also
            // refuses EOF, so parsing cannot run past the end.
            if (cursor != t.start || t.kind == Kind.EOF) {
                throw FAIL;
            }
            pos++;
            cursor = t.end;
            return t;
        }

        private void expect(String text) {
            if (!is(text)) {
                throw FAIL;
            }
            next();
        }

        private int[] mark() {
            // newlines is stored as 1 or 0 beside pos and cursor, so reset undoes all three after
            // a failed attempt.
            return new int[]{pos, cursor, newlines ? 1 : 0};
        }

        private void reset(int[] mark) {
            pos = mark[0];
            cursor = mark[1];
            newlines = mark[2] == 1;
        }

        private static boolean isOpen(Token t) {
            return t.kind == Kind.LPAREN || t.kind == Kind.LBRACK || t.kind == Kind.LBRACE;
        }

        private static boolean isClose(Token t) {
            return t.kind == Kind.RPAREN || t.kind == Kind.RBRACK || t.kind == Kind.RBRACE;
        }

        /**
         * Whether the token at i can end an operand in a unit that starts at token start. An
         * operator can where it stands as an operand itself (`= ???`, `x.##`), not where it is infix.
         */
        private boolean canEnd(int i, int start) {
            // Worked cases: in "a +" the + follows a, which can end, so + cannot, and a line break
            // after it does not end the statement; in "x = ???" the = before ??? cannot end, so
            // ??? can. The recursion walks back over a run of operators, stopping at start.
            Token t = tokens.get(i);
            switch (t.kind) {
                case OP:
                    return i == start || tokens.get(i - 1).kind == Kind.DOT || !canEnd(i - 1, start);
                case OTHER:
                case LPAREN:
                case LBRACK:
                case LBRACE:
                case COMMA:
                case SEMI:
                case DOT:
                    return false;
                case KW:
                    // Keywords that can stand last in an operand, such as null or this; any other
                    // keyword expects more to follow.
                    return Set.of("this", "null", "true", "false", "return", "type", "super").contains(t.text);
                default:
                    return true;
            }
        }

        /**
         * A line starting with one of these continues the previous one, so ".map(f)", "else" or
         * "with" on a new line do not end what came before.
         */
        private static boolean canBegin(Token t) {
            return !isClose(t) && t.kind != Kind.DOT && t.kind != Kind.COMMA && t.kind != Kind.SEMI &&
                   t.kind != Kind.LBRACK && !(t.kind == Kind.KW && NOT_STATEMENT_START.contains(t.text));
        }

        /**
         * A line break ends a statement only before a token that can begin one; ) and ] are not
         * ends here, so a statement followed by one does not count as complete.
         */
        private boolean atStatementEnd() {
            Token t = tok();
            return t.kind == Kind.EOF || t.kind == Kind.SEMI || t.kind == Kind.RBRACE ||
                   (t.newlineBefore && canBegin(t));
        }

        /**
         * Used by orUnknown for arguments, initializers and types, where commas, any closer and
         * the given stops also end a unit.
         */
        private boolean atUnitEnd(Set<String> stops, boolean statementEnd) {
            Token t = tok();
            return t.kind == Kind.EOF || isClose(t) || t.kind == Kind.SEMI ||
                   (stops.contains(t.text) && t.kind != Kind.STRING) || (statementEnd && atStatementEnd());
        }

        /**
         * Takes tokens up to the end of the unit that starts here: at depth 0, before a stop token, a
         * closing bracket, a semicolon or, for a statement, a newline that ends it. At least one token
         * is taken.
         */
        private void scan(Set<String> stops, boolean statementEnd) {
            // Example as a statement: in "foo(a, b) + c" followed by a line starting with bar, the
            // comma sits at depth 1 and is passed, and the scan stops before bar because c can end
            // and bar can begin. Stops, closers and line breaks count only at depth 0 and never
            // before the first token.
            int start = pos;
            int depth = 0;
            while (!is(Kind.EOF)) {
                Token t = tok();
                if (depth == 0 && pos > start) {
                    if (isClose(t) || t.kind == Kind.SEMI || stops.contains(t.text) ||
                        (statementEnd && t.newlineBefore && canEnd(pos - 1, start) && canBegin(t))) {
                        return;
                    }
                }
                depth += take();
                // Depth turns negative only when the first token is itself a closing bracket; it
                // is taken, so the caller still moves forward.
                if (depth < 0) {
                    return;
                }
            }
        }

        /**
         * Takes a bracketed group whole.
         */
        private void scanGroup() {
            // Needs an opening bracket at the current token; depth counts all bracket kinds alike,
            // so [A, (B, C)] goes 1, 2, 1, 0 and ends after the ]. EOF also ends it.
            int depth = 0;
            do {
                depth += take();
            } while (depth > 0 && !is(Kind.EOF));
        }

        /**
         * Takes the current token into an Unknown's text, and tells how it changes the bracket depth.
         */
        private int take() {
            Token t = tokens.get(pos++);
            // Unlike next(), this moves cursor past any whitespace before the token without making
            // a Space, so that whitespace ends up inside the Unknown's text.
            cursor = t.end;
            return isOpen(t) ? 1 : isClose(t) ? -1 : 0;
        }

        private J.Unknown unknown(Space prefix, int startToken) {
            // The text runs from the first taken token to cursor: the prefix is held apart, and
            // whitespace after the last token stays for the next node.
            return new J.Unknown(Tree.randomId(), prefix, Markers.EMPTY,
                    new J.Unknown.Source(src.substring(tokens.get(startToken).start, cursor)));
        }

        private J.Unknown scanUnknown(Set<String> stops, boolean statementEnd) {
            Space prefix = whitespace();
            int start = pos;
            scan(stops, statementEnd);
            return unknown(prefix, start);
        }

        // ---------------------------------------------------------------- statements

        S.CompilationUnit compilationUnit(Path sourcePath) {
            // Whitespace after the last statement becomes the unit's end Space.
            List<Statement> statements = new ArrayList<>();
            while (!is(Kind.EOF)) {
                statements.add(statementWithSemicolon());
            }
            return new S.CompilationUnit(Tree.randomId(), EMPTY, Markers.EMPTY, sourcePath, statements, whitespace());
        }

        private List<Statement> statements(boolean caseBody) {
            List<Statement> statements = new ArrayList<>();
            // Stops at } or EOF, and in a catch case body also at the next case.
            while (!is(Kind.EOF) && !is(Kind.RBRACE) && !(caseBody && is("case"))) {
                statements.add(statementWithSemicolon());
            }
            return statements;
        }

        private Statement statementWithSemicolon() {
            Statement statement = statementOrUnknown();
            if (is(Kind.SEMI)) {
                // The semicolon is kept as a marker on the statement, with the whitespace before
                // it, rather than as a node; whitespace() comes first so next() accepts the ;.
                statement = statement.withMarkers(statement.getMarkers()
                        .add(new Semicolon(Tree.randomId(), whitespace())));
                next();
            }
            return statement;
        }

        private Statement statementOrUnknown() {
            // A lone ; becomes an Empty statement holding the whitespace before it;
            // statementWithSemicolon then attaches the ; itself.
            if (is(Kind.SEMI)) {
                return new J.Empty(Tree.randomId(), whitespace(), Markers.EMPTY);
            }
            int[] mark = mark();
            try {
                Statement statement = statement();
                // A parse that stops short of a statement end is dropped too, as in "x += 1",
                // where infix stops at +=.
                if (atStatementEnd()) {
                    return statement;
                }
            } catch (ParseFail ignored) {
                // an Unknown below
            }
            reset(mark);
            // the modifiers and annotations of a declaration belong to its Unknown, whatever lines they take
            Space prefix = whitespace();
            int start = pos;
            try {
                modifiers(false);
            } catch (ParseFail f) {
                // If the modifiers fail, pos and cursor go back to the first token after the
                // prefix.
                pos = start;
                cursor = tok().start;
            }
            // Scanning is skipped only when modifiers were taken and a closer or EOF follows, so
            // "@foo" right before } becomes an Unknown of just the annotation; otherwise at least
            // one token is scanned.
            if (pos == start || (!isClose(tok()) && !is(Kind.EOF))) {
                scan(Collections.emptySet(), true);
            }
            return unknown(prefix, start);
        }

        private Statement statement() {
            if (is("import")) {
                return importStatement();
            }
            int[] mark = mark();
            Space prefix = whitespace();
            List<J.Modifier> modifiers = modifiers(false);
            if (is("class") || is("object") || is("trait")) {
                return classDeclaration(prefix, modifiers);
            } else if (is("def")) {
                return methodDeclaration(prefix, modifiers);
            } else if (is("val") || is("var")) {
                return variableDeclarations(prefix, modifiers);
            } else if (!modifiers.isEmpty()) {
                // Modifiers with no class, object, trait, def, val or var after them fail the
                // statement.
                throw FAIL;
            }
            // reset undoes the prefix and modifiers taken above, so the expression takes its own
            // prefix.
            reset(mark);
            return (Statement) expression();
        }

        /**
         * "import a.b.c" becomes FieldAccess(FieldAccess(a, b), c); at least one dot is needed,
         * and each segment after a dot must be an ID or *, so "import a.{B, C}" fails and becomes
         * an Unknown.
         */
        private J.Import importStatement() {
            Space prefix = whitespace();
            next();
            Space qualidPrefix = whitespace();
            Expression qualid = identifier();
            if (!is(Kind.DOT)) {
                throw FAIL;
            }
            while (is(Kind.DOT)) {
                Space dot = whitespace();
                next();
                if (!is(Kind.ID) && !is("*")) {
                    throw FAIL;
                }
                // The whitespace after import is held as qualidPrefix, so the identifiers and
                // FieldAccess nodes inside start with EMPTY; each dot's whitespace pads the name
                // after it.
                qualid = new J.FieldAccess(Tree.randomId(), EMPTY, Markers.EMPTY, qualid,
                        new JLeftPadded<>(dot, name(), Markers.EMPTY), null);
            }
            return new J.Import(Tree.randomId(), prefix, Markers.EMPTY,
                    new JLeftPadded<>(qualidPrefix, (J.FieldAccess) qualid, Markers.EMPTY));
        }

        /**
         * Keywords and annotations before a declaration; a constructor's stand on its line.
         */
        private List<J.Modifier> modifiers(boolean sameLine) {
            List<J.Modifier> modifiers = new ArrayList<>();
            while (true) {
                Token t = tok();
                // For constructor modifiers a line break ends the list, leaving what follows to
                // the caller.
                if (sameLine && t.newlineBefore) {
                    return modifiers;
                } else if (t.kind == Kind.KW && MODIFIERS.contains(t.text) && !caseClause()) {
                    Space prefix = whitespace();
                    int start = pos;
                    next();
                    // A qualifier, as in private[pkg], is kept in the modifier's text.
                    if ((t.text.equals("private") || t.text.equals("protected")) && is(Kind.LBRACK)) {
                        scanGroup();
                    }
                    // abstract, private, protected and final have their own types; every other
                    // modifier keyword is LanguageExtension.
                    J.Modifier.Type type = t.text.equals("abstract") ? J.Modifier.Type.Abstract :
                            t.text.equals("private") ? J.Modifier.Type.Private :
                            t.text.equals("protected") ? J.Modifier.Type.Protected :
                            t.text.equals("final") ? J.Modifier.Type.Final : J.Modifier.Type.LanguageExtension;
                    // The text is cut from the source, from the keyword through the last token
                    // taken, so "private [pkg]" keeps its inner space.
                    modifiers.add(modifier(prefix, src.substring(tokens.get(start).start, cursor), type));
                } else if (is("@")) {
                    Space prefix = whitespace();
                    int start = pos;
                    next();
                    identifier();
                    while (is(Kind.DOT)) {
                        // This whitespace is not kept as a Space; it stays in the annotation's
                        // text, which is cut from the @ to cursor.
                        whitespace();
                        next();
                        identifier();
                    }
                    // Type arguments and an argument list belong to the annotation only when they
                    // touch what comes before: "@foo(x)" takes (x), "@foo (x)" leaves it.
                    if (is(Kind.LBRACK) && tok().start == cursor) {
                        scanGroup();
                    }
                    if (is(Kind.LPAREN) && tok().start == cursor) {
                        scanGroup();
                    }
                    modifiers.add(modifier(prefix, src.substring(tokens.get(start).start, cursor),
                            J.Modifier.Type.LanguageExtension));
                } else {
                    return modifiers;
                }
            }
        }

        /**
         * `case` opening a case clause, not a `case class` or `case object`.
         */
        private boolean caseClause() {
            return is("case") && !peek(1).text.equals("class") && !peek(1).text.equals("object");
        }

        private J.Modifier modifier(Space prefix, String keyword, J.Modifier.Type type) {
            return new J.Modifier(Tree.randomId(), prefix, Markers.EMPTY, keyword, type);
        }

        private J.ClassDeclaration classDeclaration(Space prefix, List<J.Modifier> modifiers) {
            Space kindPrefix = whitespace();
            String keyword = next().text;
            // trait becomes Interface; class and object both become Class, the keyword text
            // telling them apart.
            J.ClassDeclaration.Kind kind = new J.ClassDeclaration.Kind(kindPrefix, keyword,
                    keyword.equals("trait") ? J.ClassDeclaration.Kind.Type.Interface : J.ClassDeclaration.Kind.Type.Class);
            J.Identifier name = identifier();
            // Type parameters are kept as one Unknown covering the brackets.
            J.Unknown typeParameters = is(Kind.LBRACK) ? groupUnknown() : null;
            List<J.Modifier> constructorModifiers = modifiers(true);
            List<JContainer<Statement>> constructor = new ArrayList<>();
            // Constructor parameter lists must not start after a line break: "class A(x: Int)(y:
            // Int)" has two.
            while (is(Kind.LPAREN) && !tok().newlineBefore) {
                constructor.add(parameters());
            }
            JLeftPadded<TypeTree> extendsClause = null;
            List<JLeftPadded<TypeTree>> implementsClause = null;
            // Each parent type ends at with or {, or at a line break that ends a statement; one
            // the parser cannot model becomes an Unknown.
            Set<String> parentEnd = Set.of("with", "{");
            if (is("extends")) {
                Space before = whitespace();
                next();
                extendsClause = new JLeftPadded<>(before, typeOrUnknown(parentEnd, true), Markers.EMPTY);
            }
            // Every with adds an implemented type; implementsClause stays null when there is none.
            while (is("with")) {
                Space before = whitespace();
                next();
                if (implementsClause == null) {
                    implementsClause = new ArrayList<>();
                }
                implementsClause.add(new JLeftPadded<>(before, typeOrUnknown(parentEnd, true), Markers.EMPTY));
            }
            J.Unknown selfType = null;
            J.Block body = null;
            // The body goes through blockRest rather than block(), since block() fails on a body
            // opening with "self =>", which selfType takes first.
            if (is(Kind.LBRACE)) {
                Space bodyPrefix = whitespace();
                next();
                selfType = selfType();
                body = blockRest(bodyPrefix);
            }
            return new J.ClassDeclaration(Tree.randomId(), prefix, Markers.EMPTY, modifiers, kind, name,
                    typeParameters, constructorModifiers, constructor, extendsClause, implementsClause, selfType, body);
        }

        private J.MethodDeclaration methodDeclaration(Space prefix, List<J.Modifier> modifiers) {
            List<J.Modifier> mods = new ArrayList<>(modifiers);
            mods.add(modifier(whitespace(), next().text, J.Modifier.Type.LanguageExtension));
            // A method name may be an ID, an operator as in "def +(x: Int)", or this for an
            // auxiliary constructor.
            if (!is(Kind.ID) && !is(Kind.OP) && !is("this")) {
                throw FAIL;
            }
            J.Identifier name = name();
            J.Unknown typeParameters = is(Kind.LBRACK) ? groupUnknown() : null;
            List<JContainer<Statement>> parameterLists = new ArrayList<>();
            // As for class constructors, a parameter list starting after a line break is not
            // taken.
            while (is(Kind.LPAREN) && !tok().newlineBefore) {
                parameterLists.add(parameters());
            }
            JLeftPadded<TypeTree> returnType = null;
            // The return type ends at = or at a statement end.
            if (is(":")) {
                Space colon = whitespace();
                next();
                returnType = new JLeftPadded<>(colon, typeOrUnknown(Set.of("="), true), Markers.EMPTY);
            }
            Space equals = null;
            J.Block body = null;
            // "= expr" gives a body wrapped by asBlock unless expr is itself a block; "{...}"
            // without = is a braced body, and with neither, body and equals stay null.
            if (is("=")) {
                equals = whitespace();
                next();
                body = asBlock(expressionOrUnknown(Collections.emptySet(), true));
            } else if (is(Kind.LBRACE)) {
                body = block();
            }
            return new J.MethodDeclaration(Tree.randomId(), prefix, Markers.EMPTY, mods, name, typeParameters,
                    parameterLists, returnType, equals, body);
        }

        private J.VariableDeclarations variableDeclarations(Space prefix, List<J.Modifier> modifiers) {
            List<J.Modifier> mods = new ArrayList<>(modifiers);
            Space keywordPrefix = whitespace();
            // val adds a Final modifier and var a LanguageExtension one, each holding its keyword
            // text and prefix.
            String keyword = next().text;
            mods.add(modifier(keywordPrefix, keyword,
                    keyword.equals("val") ? J.Modifier.Type.Final : J.Modifier.Type.LanguageExtension));
            List<J.Identifier> names = new ArrayList<>();
            // A comma continues the list only when it touches the name: in "val a , b = 1" the
            // list stops after a, the declaration is not at a statement end, and the statement
            // becomes an Unknown.
            do {
                if (!names.isEmpty()) {
                    // next() here takes the comma; the name after it takes its own whitespace.
                    next();
                }
                names.add(identifier());
            } while (is(Kind.COMMA) && tok().start == cursor);
            JLeftPadded<TypeTree> type = null;
            if (is(":")) {
                Space colon = whitespace();
                next();
                type = new JLeftPadded<>(colon, typeOrUnknown(Set.of("="), true), Markers.EMPTY);
            }
            JLeftPadded<Expression> initializer = null;
            if (is("=")) {
                Space equals = whitespace();
                next();
                initializer = new JLeftPadded<>(equals, expressionOrUnknown(Collections.emptySet(), true), Markers.EMPTY);
            }
            List<J.VariableDeclarations.NamedVariable> variables = new ArrayList<>();
            for (J.Identifier name : names) {
                // Only the last name gets the initializer: for "val a, b = 1" names has two
                // entries, so a gets null and b, reached when variables.size() is 1, gets "= 1".
                variables.add(new J.VariableDeclarations.NamedVariable(Tree.randomId(), EMPTY, Markers.EMPTY, name,
                        variables.size() == names.size() - 1 ? initializer : null));
            }
            return new J.VariableDeclarations(Tree.randomId(), prefix, Markers.EMPTY, mods, type, variables);
        }

        /**
         * A parameter list; each parameter is a VariableDeclarations whose modifiers end with its
         * val/var keyword, or with a Final one that prints nothing.
         */
        private JContainer<Statement> parameters() {
            // Example: in "(f: => Int)" type() fails at =>, so the type becomes the Unknown "=>
            // Int" ending at ), while f is still modelled.
            return container(")", () -> this.<Statement>orUnknown(this::parameter, Set.of(","), false));
        }

        /**
         * A bracketed, comma-separated list; the inside of empty brackets is an Empty element.
         */
        @SuppressWarnings("unchecked")
        private <T extends J> JContainer<T> container(String close, Supplier<T> element) {
            Space before = whitespace();
            next();
            // Brackets turn newlines off, so a line break between arguments ends nothing; a
            // ParseFail skips the restore below, and the reset in orUnknown, statementOrUnknown or
            // orGroupUnknown puts newlines back.
            boolean outer = newlines;
            newlines = false;
            List<JRightPadded<T>> elements = new ArrayList<>();
            // Empty brackets, as "( )", hold one Empty element whose prefix is the space inside.
            if (is(close)) {
                elements.add(JRightPadded.build((T) new J.Empty(Tree.randomId(), whitespace(), Markers.EMPTY)));
            } else {
                do {
                    if (!elements.isEmpty()) {
                        next();
                    }
                    // Each element is padded with the whitespace before the comma or closer after
                    // it.
                    elements.add(new JRightPadded<>(element.get(), whitespace(), Markers.EMPTY));
                } while (is(Kind.COMMA));
            }
            expect(close);
            newlines = outer;
            return new JContainer<>(before, elements, Markers.EMPTY);
        }

        private J.VariableDeclarations parameter() {
            Space prefix = whitespace();
            List<J.Modifier> modifiers = modifiers(false);
            if (is("val") || is("var")) {
                Space keywordPrefix = whitespace();
                String keyword = next().text;
                modifiers.add(modifier(keywordPrefix, keyword,
                        keyword.equals("val") ? J.Modifier.Type.Final : J.Modifier.Type.LanguageExtension));
            } else {
                // Without val or var the parameter still gets a Final modifier with empty text and
                // prefix, so its modifier list ends with a keyword modifier either way.
                modifiers.add(modifier(EMPTY, "", J.Modifier.Type.Final));
            }
            J.Identifier name = identifier();
            JLeftPadded<TypeTree> type = null;
            if (is(":")) {
                Space colon = whitespace();
                next();
                // The type ends at , or =, and a default value at ,; line breaks end neither.
                type = new JLeftPadded<>(colon, typeOrUnknown(Set.of(",", "="), false), Markers.EMPTY);
            }
            JLeftPadded<Expression> initializer = null;
            if (is("=")) {
                Space equals = whitespace();
                next();
                initializer = new JLeftPadded<>(equals, expressionOrUnknown(Set.of(","), false), Markers.EMPTY);
            }
            return new J.VariableDeclarations(Tree.randomId(), prefix, Markers.EMPTY, modifiers, type,
                    singletonList(new J.VariableDeclarations.NamedVariable(Tree.randomId(), EMPTY, Markers.EMPTY, name, initializer)));
        }

        private J.Unknown groupUnknown() {
            Space prefix = whitespace();
            int start = pos;
            scanGroup();
            return unknown(prefix, start);
        }

        private J.Block asBlock(Expression expression) {
            // A single expression is wrapped in a Block with EMPTY spaces and a false flag, where
            // blockRest passes true; the expression keeps its own prefix.
            return expression instanceof J.Block ? (J.Block) expression :
                    new J.Block(Tree.randomId(), EMPTY, Markers.EMPTY, false, singletonList((Statement) expression), EMPTY);
        }

        /**
         * A block in braces. A lambda or pattern-matching block is not modelled.
         */
        private J.Block block() {
            Space prefix = whitespace();
            expect("{");
            // Lambda and pattern bodies fail here, so the caller's Unknown covers them: "{ case x
            // => }", "{ implicit c => }", "{ x => }" and "{ (a, b) => }".
            if (caseClause() || (is("implicit") && peek(1).kind == Kind.ID) || (is(Kind.ID) && peek(1).text.equals("=>")) ||
                (is(Kind.LPAREN) && closingFollowedByArrow())) {
                throw FAIL;
            }
            return blockRest(prefix);
        }

        /**
         * The statements of a block after its `{`, and its `}`.
         */
        private J.Block blockRest(Space prefix) {
            boolean outer = newlines;
            // Braces turn newlines back on even inside parentheses, so statements in a block
            // argument are split by line breaks.
            newlines = true;
            List<Statement> statements = statements(false);
            Space end = whitespace();
            expect("}");
            newlines = outer;
            return new J.Block(Tree.randomId(), prefix, Markers.EMPTY, true, statements, end);
        }

        /**
         * `self =>` or `self: T =>` opening a class body, as an Unknown.
         */
        private J.@Nullable Unknown selfType() {
            // Tokens are taken up to a => on the same line: "{ self: A with B =>" gives the
            // Unknown "self: A with B =>"; if a line break or EOF comes first, reset leaves the
            // tokens for the body.
            if ((is(Kind.ID) || is("this")) && (peek(1).text.equals("=>") || peek(1).text.equals(":"))) {
                int[] mark = mark();
                Space prefix = whitespace();
                int start = pos;
                do {
                    take();
                } while (!tokens.get(pos - 1).text.equals("=>") && !is(Kind.EOF) && !tok().newlineBefore);
                if (tokens.get(pos - 1).text.equals("=>")) {
                    return unknown(prefix, start);
                }
                reset(mark);
            }
            return null;
        }

        private boolean closingFollowedByArrow() {
            // Pure lookahead: the group is scanned to test for an arrow after it, and reset
            // restores every position.
            int[] mark = mark();
            scanGroup();
            boolean arrow = is("=>") || is("⇒");
            reset(mark);
            return arrow;
        }

        // ---------------------------------------------------------------- expressions

        /**
         * What the parse gives, or an Unknown up to the end of the argument, initializer or type it
         * stands for.
         */
        @SuppressWarnings("unchecked")
        private <T extends J> T orUnknown(Supplier<T> parse, Set<String> stops, boolean statementEnd) {
            // A parse counts only if it ends at a unit boundary: in "f(a: Int)" the argument parse
            // stops at :, which is no stop, so "a: Int" is rescanned up to ) as one Unknown.
            int[] mark = mark();
            try {
                T t = parse.get();
                if (atUnitEnd(stops, statementEnd)) {
                    return t;
                }
            } catch (ParseFail ignored) {
                // an Unknown below
            }
            reset(mark);
            return (T) scanUnknown(stops, statementEnd);
        }

        private Expression expressionOrUnknown(Set<String> stops, boolean statementEnd) {
            return orUnknown(this::expression, stops, statementEnd);
        }

        /**
         * A branch of an if or try: a statement of its own, an Unknown up to the keyword that follows
         * it when it is not modelled.
         */
        private Expression branch(String... keywords) {
            // Stop keywords and commas end the branch; where newlines is on, a line break does
            // too, since newlines is passed as statementEnd.
            Set<String> stops = new HashSet<>(Arrays.asList(keywords));
            stops.add(",");
            return orUnknown(this::expression, stops, newlines);
        }

        private Expression expression() {
            if (is("if")) {
                return ifExpression();
            } else if (is("try")) {
                return tryExpression();
            } else if (is("throw")) {
                Space prefix = whitespace();
                next();
                // throw takes a value up to the end of the statement.
                return new J.Throw(Tree.randomId(), prefix, Markers.EMPTY, expressionOrUnknown(Collections.emptySet(), true));
            } else if (is("return")) {
                Space prefix = whitespace();
                next();
                // return has no value when a statement end or a closer follows, as in "(return)"
                // or a return right before }.
                Expression value = atStatementEnd() || isClose(tok()) ? null : expressionOrUnknown(Collections.emptySet(), true);
                return new J.Return(Tree.randomId(), prefix, Markers.EMPTY, value);
            }
            return infix(0);
        }

        private J.If ifExpression() {
            Space prefix = whitespace();
            next();
            Space conditionPrefix = whitespace();
            // The condition sits in parentheses with newlines off; one the parser cannot model
            // becomes an Unknown ending at ).
            expect("(");
            J.ControlParentheses<Expression> ifCondition = new J.ControlParentheses<>(Tree.randomId(), conditionPrefix,
                    Markers.EMPTY, inside(() -> expressionOrUnknown(Collections.emptySet(), false), ")"));
            // The then branch stops at else; "else if" works because the else branch's expression
            // is itself an if that takes its own else.
            Statement thenPart = (Statement) branch("else");
            J.If.Else elsePart = null;
            if (is("else")) {
                Space elsePrefix = whitespace();
                next();
                elsePart = new J.If.Else(Tree.randomId(), elsePrefix, Markers.EMPTY, (Statement) branch("else"));
            }
            return new J.If(Tree.randomId(), prefix, Markers.EMPTY, ifCondition, thenPart, elsePart);
        }

        private J.Try tryExpression() {
            Space prefix = whitespace();
            next();
            // The body ends at catch or finally and is wrapped by asBlock when not braced, as in
            // "try f() finally g()".
            J.Block body = asBlock(branch("catch", "finally"));
            // catchPrefix stays null when there is no catch, while casesPrefix and casesEnd stay
            // EMPTY.
            Space catchPrefix = null;
            Space casesPrefix = EMPTY;
            List<J.Try.Catch> catches = new ArrayList<>();
            Space casesEnd = EMPTY;
            if (is("catch")) {
                catchPrefix = whitespace();
                next();
                casesPrefix = whitespace();
                // Only the braced form "catch { case ... }" is modelled; any other catch fails at
                // the brace, and the block turns newlines on.
                expect("{");
                boolean outer = newlines;
                newlines = true;
                // Only case clauses may follow; anything else before } fails at expect.
                while (is("case")) {
                    catches.add(catchCase());
                }
                casesEnd = whitespace();
                expect("}");
                newlines = outer;
            }
            JLeftPadded<J.Block> finallyBlock = null;
            if (is("finally")) {
                Space before = whitespace();
                next();
                // finally's branch has no stop keyword, only commas, closers and, where newlines
                // is on, a line break.
                finallyBlock = new JLeftPadded<>(before, asBlock(branch()), Markers.EMPTY);
            }
            return new J.Try(Tree.randomId(), prefix, Markers.EMPTY, body, catchPrefix, casesPrefix, catches,
                    casesEnd, finallyBlock);
        }

        /**
         * `case name: Type =>` and the statements up to the next case; any other pattern fails the try.
         */
        private J.Try.Catch catchCase() {
            // "case e: IOException => log(e)" gives a parameter e of that type and a body of
            // statements up to the next case or }; "case _: T" works since _ is an ID, but "case
            // P(e) =>" fails at :, and nothing in tryExpression catches that, so the enclosing
            // orUnknown or statementOrUnknown turns the unit holding the try into an Unknown.
            Space prefix = whitespace();
            next();
            Space parameterPrefix = whitespace();
            J.Identifier name = identifier();
            Space colon = whitespace();
            expect(":");
            TypeTree type = type();
            Space arrow = whitespace();
            if (!is("=>") && !is("⇒")) {
                throw FAIL;
            }
            next();
            // The parameter gets an empty Final modifier like a parameter without val or var, and
            // its type is padded with the space before the colon.
            J.VariableDeclarations parameter = new J.VariableDeclarations(Tree.randomId(), EMPTY, Markers.EMPTY,
                    singletonList(modifier(EMPTY, "", J.Modifier.Type.Final)),
                    new JLeftPadded<>(colon, type, Markers.EMPTY),
                    singletonList(new J.VariableDeclarations.NamedVariable(Tree.randomId(), EMPTY, Markers.EMPTY, name, null)));
            // An unbraced Block with EMPTY spaces; statements(true) ends it at the next case.
            J.Block body = new J.Block(Tree.randomId(), EMPTY, Markers.EMPTY, false, statements(true), EMPTY);
            return new J.Try.Catch(Tree.randomId(), prefix, Markers.EMPTY, new J.ControlParentheses<>(Tree.randomId(),
                    parameterPrefix, Markers.EMPTY, JRightPadded.build(parameter)), arrow, body);
        }

        /**
         * Infix operators by Scala precedence: the 13 of {@link J.Binary.Type} as Binary, any other
         * as an infix MethodInvocation. Operators ending in ':' associate to the right.
         */
        private Expression infix(int minPrecedence) {
            // Precedence climbing. In "a + b * c", + has 8, so the right side is infix(9), which
            // takes b * c since 9 >= 9; in "a - b - c", infix(9) stops before the second - (8 <
            // 9), so the loop builds (a - b) - c.
            Expression left = simpleExpression();
            while (true) {
                Token op = tok();
                // Only OP tokens and ID tokens other than _ are operators, so a keyword such as
                // match ends the expression; where newlines is on, a line break before the
                // operator ends it too, and so does an assignment operator.
                if (!(op.kind == Kind.OP || (op.kind == Kind.ID && !op.text.equals("_"))) ||
                    (newlines && op.newlineBefore) || isAssignment(op.text)) {
                    return left;
                }
                int precedence = precedence(op.text);
                if (precedence < minPrecedence) {
                    return left;
                }
                Space opPrefix = whitespace();
                next();
                // An operator ending in : keeps its own precedence on the right: "x :: y :: Nil"
                // becomes x :: (y :: Nil), built as MethodInvocations named ::.
                int rightPrecedence = op.text.endsWith(":") ? precedence : precedence + 1;
                // A right operand that fails at a bracket is kept as one Unknown of the group, as
                // the lambda in "xs map { x => x }".
                Expression right = orGroupUnknown(() -> infix(rightPrecedence));
                Space prefix = left.getPrefix();
                // The left operand's prefix moves to the new node, so the whitespace before the
                // whole expression is held once, at its outermost node.
                left = left.withPrefix(EMPTY);
                // "a max b" has no Binary type, so it becomes a MethodInvocation on a, named max,
                // with b as its one argument.
                J.Binary.Type binary = BINARY.get(op.text);
                left = binary != null ?
                        new J.Binary(Tree.randomId(), prefix, Markers.EMPTY, left,
                                new JLeftPadded<>(opPrefix, binary, Markers.EMPTY), right, null) :
                        new J.MethodInvocation(Tree.randomId(), prefix, Markers.EMPTY, JRightPadded.build(left),
                                new J.Identifier(Tree.randomId(), opPrefix, Markers.EMPTY, emptyList(), op.text, null, null),
                                null, new JContainer<>(EMPTY, singletonList(JRightPadded.build(right)), Markers.EMPTY),
                                true, false);
            }
        }

        private static boolean isAssignment(String op) {
            // "+=" and "::=" are assignments; "==", "<=", ">=" and "!=" are not.
            return op.endsWith("=") && !op.startsWith("=") && !op.equals("<=") && !op.equals(">=") && !op.equals("!=");
        }

        private static int precedence(String op) {
            // Only the first character counts: "a || b && c" gives || 2 and && 4, so a || (b &&
            // c); a letter or backquote gives the lowest, 1, and a character not listed, such as ?
            // or ~, the highest, 10.
            char c = op.charAt(0);
            if (identStart(c) || c == '`') {
                return 1;
            }
            switch (c) {
                case '|':
                    return 2;
                case '^':
                    return 3;
                case '&':
                    return 4;
                case '=':
                case '!':
                    return 5;
                case '<':
                case '>':
                    return 6;
                case ':':
                    return 7;
                case '+':
                case '-':
                    return 8;
                case '*':
                case '/':
                case '%':
                    return 9;
                default:
                    return 10;
            }
        }

        /**
         * A primary followed by selections, casts and argument lists.
         */
        private Expression simpleExpression() {
            Expression e = primary();
            while (true) {
                Token t = tok();
                boolean newlineStop = newlines && t.newlineBefore;
                if (t.kind == Kind.DOT) {
                    Space dot = whitespace();
                    next();
                    // ".asInstanceOf[T]" with the bracket touching the name becomes a TypeCast,
                    // and the whitespace before the dot becomes the prefix of its
                    // ControlParentheses.
                    if (is("asInstanceOf") && peek(1).kind == Kind.LBRACK && peek(1).start == tok().end) {
                        next();
                        // The second next() takes the [, which needs no whitespace() because it
                        // touches asInstanceOf.
                        next();
                        e = new J.TypeCast(Tree.randomId(), e.getPrefix(), Markers.EMPTY,
                                new J.ControlParentheses<>(Tree.randomId(), dot, Markers.EMPTY, inside(this::type, "]")),
                                e.withPrefix(EMPTY));
                    } else {
                        // After a dot only an ID is modelled, so "x.+(1)" or "x.this" fails.
                        if (!is(Kind.ID)) {
                            throw FAIL;
                        }
                        e = new J.FieldAccess(Tree.randomId(), e.getPrefix(), Markers.EMPTY, e.withPrefix(EMPTY),
                                new JLeftPadded<>(dot, identifier(), Markers.EMPTY), null);
                    }
                } else if (t.kind == Kind.LPAREN && !newlineStop) {
                    // An argument list applies to the expression unless newlines is on and the (
                    // starts a new line, where it begins a new statement.
                    e = call(e, null, arguments(), true);
                } else if (t.kind == Kind.LBRACK && !newlineStop && (e instanceof J.Identifier || e instanceof J.FieldAccess)) {
                    // Type arguments follow only a name or selection: "List.empty[Int]" becomes a
                    // call with an empty argument container and no parentheses, and "f[T](x)" one
                    // call with both.
                    JContainer<Expression> typeArguments = typeArguments();
                    boolean parentheses = is(Kind.LPAREN) && !(newlines && tok().newlineBefore);
                    e = call(e, typeArguments, parentheses ? arguments() :
                            new JContainer<>(EMPTY, emptyList(), Markers.EMPTY), parentheses);
                } else if (t.kind == Kind.LBRACE && !newlineStop &&
                           (e instanceof J.Identifier || e instanceof J.FieldAccess || e instanceof J.MethodInvocation)) {
                    // A braced argument, as in "xs.foreach { println }", follows a name, selection
                    // or call; a lambda inside it becomes one Unknown through orGroupUnknown.
                    e = call(e, null, new JContainer<>(EMPTY, singletonList(JRightPadded.build(
                            orGroupUnknown(this::block))), Markers.EMPTY), false);
                } else {
                    return e;
                }
            }
        }

        private J.MethodInvocation call(Expression e, JContainer<Expression> typeArguments,
                                        JContainer<Expression> arguments, boolean parentheses) {
            // "f(x)" calls the identifier with no select; "a.b(x)" splits the selection into
            // select a, padded with the space before the dot, and name b; anything else, as
            // "f(a)(b)" or "(g)(x)", is applied under an empty name. typeArguments may be null.
            if (e instanceof J.Identifier) {
                return new J.MethodInvocation(Tree.randomId(), e.getPrefix(), Markers.EMPTY, null,
                        e.withPrefix(EMPTY), typeArguments, arguments, false, parentheses);
            } else if (e instanceof J.FieldAccess) {
                J.FieldAccess fa = (J.FieldAccess) e;
                return new J.MethodInvocation(Tree.randomId(), fa.getPrefix(), Markers.EMPTY,
                        new JRightPadded<>(fa.getTarget(), fa.getPaddedName().getBefore(), Markers.EMPTY),
                        fa.getName(), typeArguments, arguments, false, parentheses);
            }
            // an argument list applied to what came before, as in f(a)(b)
            return new J.MethodInvocation(Tree.randomId(), e.getPrefix(), Markers.EMPTY, JRightPadded.build(e.withPrefix(EMPTY)),
                    new J.Identifier(Tree.randomId(), EMPTY, Markers.EMPTY, emptyList(), "", null, null),
                    typeArguments, arguments, true, parentheses);
        }

        private JContainer<Expression> arguments() {
            // In "f(x => x + 1, y)" the first argument parses x and stops at =>, so it is
            // rescanned as the Unknown "x => x + 1", while y is modelled.
            return container(")", () -> expressionOrUnknown(Set.of(","), false));
        }

        /**
         * What the parse gives, or one Unknown covering the bracketed group it starts at, as a block
         * argument or an infix call's right operand that is a lambda.
         */
        private Expression orGroupUnknown(Supplier<Expression> parse) {
            // No boundary check here, unlike orUnknown: the fallback applies only when the failed
            // parse began at an opening bracket, and any other failure is rethrown to the caller's
            // own recovery.
            int[] mark = mark();
            try {
                return parse.get();
            } catch (ParseFail f) {
                reset(mark);
                if (!isOpen(tok())) {
                    throw f;
                }
                return groupUnknown();
            }
        }

        private Expression primary() {
            Token t = tok();
            switch (t.kind) {
                case INT:
                case LONG:
                case DOUBLE:
                case FLOAT:
                case CHAR:
                case STRING:
                    return literal(false);
                case SYMBOL:
                // A SYMBOL such as 'sym becomes an Identifier with that text.
                case ID:
                    return identifier();
                case OP:
                    // A - touching a number is a negative literal: "-1" is a Literal, while "- 1"
                    // or "-x" is a prefix expression.
                    if (t.text.equals("-") && peek(1).start == t.end && (peek(1).kind == Kind.INT ||
                            peek(1).kind == Kind.LONG || peek(1).kind == Kind.DOUBLE || peek(1).kind == Kind.FLOAT)) {
                        return literal(true);
                    } else if (PREFIX_OPERATORS.contains(t.text)) {
                        // a prefix expression is one Unknown covering just itself
                        Space prefix = whitespace();
                        int start = pos;
                        next();
                        // The operand is parsed with its selections and calls, then dropped:
                        // "-x.f(y)" becomes one Unknown of that text.
                        simpleExpression();
                        return unknown(prefix, start);
                    }
                    throw FAIL;
                case LPAREN:
                    return parentheses();
                case LBRACE:
                    return block();
                case KW:
                    if (t.text.equals("true") || t.text.equals("false") || t.text.equals("null")) {
                        return literal(false);
                    } else if (t.text.equals("this") || t.text.equals("super")) {
                        return identifier();
                    } else if (t.text.equals("if") || t.text.equals("try") || t.text.equals("throw") || t.text.equals("return")) {
                        // An if, try, throw or return may also stand as an operand, as in "1 + if
                        // (c) 2 else 3".
                        return expression();
                    }
                    throw FAIL;
                // Other kinds, such as INTERPOLATED, XML and OTHER tokens, fail.
                default:
                    throw FAIL;
            }
        }

        private J.Parentheses<Expression> parentheses() {
            Space prefix = whitespace();
            next();
            // "(a + b)" is modelled; a tuple "(a, b)" fails at the comma, "()" fails in primary,
            // and a parenthesized lambda head fails on the arrow below.
            JRightPadded<Expression> inner = inside(this::expression, ")");
            if (is("=>") || is("⇒")) {
                throw FAIL;
            }
            return new J.Parentheses<>(Tree.randomId(), prefix, Markers.EMPTY, inner);
        }

        /**
         * What the parse gives inside brackets, where a newline ends nothing, padded with the
         * whitespace before the closing bracket.
         */
        private <T> JRightPadded<T> inside(Supplier<T> parse, String close) {
            // Turns newlines off for the bracketed part; on a ParseFail the restore below is
            // skipped and the catching reset restores it.
            boolean outer = newlines;
            newlines = false;
            T t = parse.get();
            Space end = whitespace();
            expect(close);
            newlines = outer;
            return new JRightPadded<>(t, end, Markers.EMPTY);
        }

        private J.Identifier identifier() {
            // Accepts ID, SYMBOL, this and super; name() below takes a token of any kind, so it is
            // called directly only after a kind check, as for operator method names and import
            // segments.
            if (!is(Kind.ID) && !is(Kind.SYMBOL) && !is("this") && !is("super")) {
                throw FAIL;
            }
            return name();
        }

        private J.Identifier name() {
            Space prefix = whitespace();
            return new J.Identifier(Tree.randomId(), prefix, Markers.EMPTY, emptyList(), next().text, null, null);
        }

        private J.Literal literal(boolean negative) {
            Space prefix = whitespace();
            // For a negative literal start is the -, so the literal's source text covers the sign:
            // "-1_000L" keeps that exact text while its value is -1000L.
            int start = tok().start;
            if (negative) {
                next();
            }
            Token t = next();
            // Underscores are dropped only from the text that is parsed.
            String text = t.text.replace("_", "");
            Object value;
            JavaType.Primitive type;
            switch (t.kind) {
                case INT:
                    // Parsed as a long and cast to int: 0xFFFFFFFF gives int -1, and -2147483648
                    // comes out right because 2147483648 casts to -2147483648 and negating that
                    // gives the same. A decimal beyond the long range throws
                    // NumberFormatException, which is not a ParseFail, so parse() keeps the whole
                    // file as one Unknown.
                    value = (int) (text.startsWith("0x") || text.startsWith("0X") ?
                            Long.parseLong(text.substring(2), 16) : Long.parseLong(text));
                    value = negative ? -(Integer) value : value;
                    type = JavaType.Primitive.Int;
                    break;
                case LONG:
                    // The L suffix is cut first; hex parses as unsigned, so 0xFFFFFFFFFFFFFFFFL
                    // gives -1L.
                    text = text.substring(0, text.length() - 1);
                    value = text.startsWith("0x") || text.startsWith("0X") ? Long.parseUnsignedLong(text.substring(2), 16) : Long.parseLong(text);
                    value = negative ? -(Long) value : value;
                    type = JavaType.Primitive.Long;
                    break;
                case FLOAT:
                    // Float.parseFloat accepts the f suffix still in the text; the sign is applied
                    // by multiplying.
                    value = Float.parseFloat(text) * (negative ? -1 : 1);
                    type = JavaType.Primitive.Float;
                    break;
                case DOUBLE:
                    // A d or D suffix is cut before parsing; a DOUBLE without one, as 1.5 or 2e-3,
                    // parses as it stands.
                    value = Double.parseDouble(text.replaceAll("[dD]$", "")) * (negative ? -1 : 1);
                    type = JavaType.Primitive.Double;
                    break;
                case CHAR:
                    // The value is the first character of the unescaped inside, so '\t' gives a
                    // tab.
                    value = unescape(t.text.substring(1, t.text.length() - 1)).charAt(0);
                    type = JavaType.Primitive.Char;
                    break;
                case STRING:
                    // Triple-quoted text is taken raw, without unescaping, so """a\n""" keeps its
                    // backslash; a single-quoted string is unescaped.
                    value = t.text.startsWith("\"\"\"") ? t.text.substring(3, t.text.length() - 3) :
                            unescape(t.text.substring(1, t.text.length() - 1));
                    type = JavaType.Primitive.String;
                    break;
                default:
                    // Left are the keyword literals true, false and null; null gets the Null type
                    // and a null value.
                    value = t.text.equals("null") ? null : Boolean.valueOf(t.text);
                    type = t.text.equals("null") ? JavaType.Primitive.Null : JavaType.Primitive.Boolean;
            }
            return new J.Literal(Tree.randomId(), prefix, Markers.EMPTY, value, src.substring(start, t.end), type);
        }

        private static String unescape(String s) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\' || i + 1 == s.length()) {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(++i);
                if (e == 'u' && i + 4 < s.length()) {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            return out.toString();
        }

        // ---------------------------------------------------------------- types

        private TypeTree typeOrUnknown(Set<String> stops, boolean statementEnd) {
            return orUnknown(this::type, stops, statementEnd);
        }

        /**
         * `Int`, `a.B`, `List[_]`, `Map[K, V]`.
         */
        private TypeTree type() {
            Expression type = identifier();
            // A dot continues the type only before an ID, so "a.b.C" is a FieldAccess chain, while
            // "x.type" stops at the dot and is left to the caller's boundary check.
            while (is(Kind.DOT) && peek(1).kind == Kind.ID) {
                Space dot = whitespace();
                next();
                type = new J.FieldAccess(Tree.randomId(), type.getPrefix(), Markers.EMPTY, type.withPrefix(EMPTY),
                        new JLeftPadded<>(dot, identifier(), Markers.EMPTY), null);
            }
            // "Map[K, V]" becomes a ParameterizedType that takes over the base type's prefix; a
            // function type such as A => B inside the brackets fails at expect.
            if (is(Kind.LBRACK)) {
                Space prefix = type.getPrefix();
                // an argument not modelled makes the whole type an Unknown
                return new J.ParameterizedType(Tree.randomId(), prefix, Markers.EMPTY, (TypeTree) type.withPrefix(EMPTY),
                        container("]", () -> (Expression) type()));
            }
            return (TypeTree) type;
        }

        private JContainer<Expression> typeArguments() {
            // Unlike type(), each argument here may become its own Unknown, so in "f[A => B](x)"
            // only that argument is left unmodelled.
            return container("]", () -> (Expression) typeOrUnknown(Set.of(","), false));
        }
    }
}
