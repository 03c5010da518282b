/*
 * Turns the whole character stream into one string up front, then hands out tokens on demand from
 * nextToken, which moves one cursor (position) and keeps the line, the start of the current line
 * and the brace depth. While depth is zero, each new line is first tested by startsFunction and
 * dropped whole by skipLine unless it is a function header or its opening brace. Every other
 * non-blank character goes to readToken, which tries the regex patterns in a fixed order through
 * one shared Matcher, then the keyword map, then punctuation of three, two or one characters, and
 * moves depth on braces. The static block builds the keyword and punctuation maps and the
 * VOCABULARY names from the type constants.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenFactory;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenFactory;
import org.antlr.v4.runtime.TokenSource;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.Pair;

/**
 * Splits the control-flow-graph dump of GCC 12 (gcc -fdump-tree-cfg-lineno: the GIMPLE of each
 * function, printed in C syntax) into the tokens of SourceGrammarParser. Only function definitions
 * are read: outside of braces a line is kept when the next line opens a body, and skipped
 * otherwise (";; Function" headers, "Merging blocks", attributes). "//" comments are skipped.
 * Identifiers may hold a dot followed by a digit ("n.0_1", "D.4206"), and GCC's internal names
 * start with a dot (".VA_ARG", ".LC0").
 */
public final class SourceLexer implements TokenSource {

    /**
     * Keyword types run from 1 to 14 without gaps; the static block relies on this when it writes
     * symbolicNames[i + 1] for each entry of names.
     */
    static final int STRUCT = 1, UNION = 2, ENUM = 3, STORAGE = 4, QUALIFIER = 5, BASE_TYPE = 6, IF = 7, ELSE = 8,
            GOTO = 9, RETURN = 10, SWITCH = 11, CASE = 12, DEFAULT = 13, ASM = 14;
    /**
     * A statement's source position, "[file.c:12:3]".
     */
    static final int LOCATION = 25;
    static final int STRING = 26;
    /**
     * Each punctuation type is paired by position with a string in the punctuation array of the
     * static block.
     */
    static final int LPAREN = 30, RPAREN = 31, LBRACKET = 32, RBRACKET = 33, LBRACE = 34, RBRACE = 35, SEMI = 36,
            COMMA = 37, COLON = 38, QUESTION = 39, ASSIGN = 40, DOT = 41, ELLIPSIS = 42;
    static final int LT = 50, GT = 51, LE = 52, GE = 53, EQ = 54, NE = 55, SHL = 56, SHR = 57, ANDAND = 58, OROR = 59;
    static final int PLUS = 80, MINUS = 81, AMP = 82, PIPE = 83, CARET = 84, TILDE = 85, NOT = 86, SLASH = 87,
            PERCENT = 88, STAR = 89;
    static final int ARROW = 116;
    /**
     * "<bb 3>", a basic block's label.
     */
    static final int BASIC_BLOCK = 117;
    /**
     * A type's name: a typedef name (the parser retypes such identifiers) or "<T82f>",
     * "<unnamed-unsigned:3>", "<unnamed type>".
     */
    static final int TYPE_NAME = 118;
    static final int IDENTIFIER = 119;
    static final int CONSTANT = 120;
    /**
     * "<L0>", "<D.1234>": labels that GCC made.
     */
    static final int LABEL = 121;
    /**
     * The parser retypes a GIMPLE tree code's name ("MEM", "ABS_EXPR") to this.
     */
    static final int TREE_CODE = 122;

    /**
     * Exact words only: "int" gives BASE_TYPE, while "int32_t" is not here and stays IDENTIFIER
     * for the parser to retype.
     */
    private static final Map<String, Integer> words = new HashMap<>();
    /**
     * Keys are one to three characters long; readToken looks up the longest first, so "..." wins
     * over "." and "<=" over "<".
     */
    private static final Map<String, Integer> operators = new HashMap<>();
    /**
     * Indexed by token type, hence TREE_CODE + 1 slots, the largest type; only punctuation gets a
     * literal name and unused slots stay null.
     */
    private static final String[] literalNames = new String[TREE_CODE + 1];
    private static final String[] symbolicNames = new String[TREE_CODE + 1];

    static {
        words.put("struct", STRUCT);
        words.put("union", UNION);
        words.put("enum", ENUM);
        for (String w : new String[]{"static", "extern", "register", "auto", "__thread"}) words.put(w, STORAGE);
        for (String w : new String[]{"const", "volatile", "restrict", "__restrict", "_Atomic", "atomic", "__volatile__"}) {
            words.put(w, QUALIFIER);
        }
        for (String w : new String[]{"void", "char", "short", "int", "long", "float", "double", "signed", "unsigned",
                "_Bool", "_Complex", "complex", "__int128", "_Float16", "_Float32", "_Float64", "_Float128",
                "_Float32x", "_Float64x", "__float128"}) {
            words.put(w, BASE_TYPE);
        }
        words.put("if", IF);
        words.put("else", ELSE);
        words.put("goto", GOTO);
        words.put("return", RETURN);
        words.put("switch", SWITCH);
        words.put("case", CASE);
        words.put("default", DEFAULT);
        words.put("__asm__", ASM);
        // punctuation[i] pairs with types[i] and the loop runs over types.length, so an entry
        // added to one array without the other shifts every later pair.
        String[] punctuation = {"(", ")", "[", "]", "{", "}", ";", ",", ":", "?", "=", ".", "...", "<", ">", "<=", ">=",
                "==", "!=", "<<", ">>", "&&", "||", "+", "-", "&", "|", "^", "~", "!", "/", "%", "*", "->"};
        int[] types = {LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, SEMI, COMMA, COLON, QUESTION, ASSIGN, DOT,
                ELLIPSIS, LT, GT, LE, GE, EQ, NE, SHL, SHR, ANDAND, OROR, PLUS, MINUS, AMP, PIPE, CARET, TILDE, NOT,
                SLASH, PERCENT, STAR, ARROW};
        for (int i = 0; i < types.length; i++) {
            operators.put(punctuation[i], types[i]);
            literalNames[types[i]] = "'" + punctuation[i] + "'";
        }
        String[] names = {"STRUCT", "UNION", "ENUM", "STORAGE", "QUALIFIER", "BASE_TYPE", "IF", "ELSE", "GOTO",
                "RETURN", "SWITCH", "CASE", "DEFAULT", "ASM"};
        for (int i = 0; i < names.length; i++) symbolicNames[i + 1] = names[i];
        symbolicNames[LOCATION] = "LOCATION";
        symbolicNames[STRING] = "STRING";
        symbolicNames[BASIC_BLOCK] = "BASIC_BLOCK";
        symbolicNames[TYPE_NAME] = "TYPE_NAME";
        symbolicNames[IDENTIFIER] = "IDENTIFIER";
        symbolicNames[CONSTANT] = "CONSTANT";
        symbolicNames[LABEL] = "LABEL";
        symbolicNames[TREE_CODE] = "TREE_CODE";
    }

    /**
     * Declared after the static block, so the arrays are already filled when it is built, as
     * static initializers run in text order.
     */
    static final Vocabulary VOCABULARY = new VocabularyImpl(literalNames, symbolicNames);

    /**
     * The file part before the first colon is optional, so "[file.c:12:3]" and "[12:3]" match,
     * while an index such as "[i]" does not and becomes LBRACKET.
     */
    private static final Pattern LOCATION_PATTERN = Pattern.compile("\\[(?:[^\\[\\]\\s]*:)?\\d+:\\d+\\]");
    /**
     * The group that matched picks the type in readToken; a "<" that fits none of them, as in "<="
     * or "a < b", falls through to the punctuation lookup.
     */
    private static final Pattern ANGLE_PATTERN = Pattern.compile(
            "<(?:(bb \\d+)|(L\\d+|D\\.?\\d+)|(retval)|(T[0-9a-f]+|unnamed[^<>\\n]*|anonymous))>");
    /**
     * A backslash escapes any one character and a string cannot cross a newline, so an unclosed
     * quote becomes a single invalid token.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"");
    /**
     * Trailing letters take suffixes, so "1u", "2.5e+3f" and "0x1fUL" are each one constant;
     * readToken tries this only after a digit, so ".5" is not a constant.
     */
    private static final Pattern CONSTANT_PATTERN = Pattern.compile(
            "(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)[A-Za-z]*");
    /**
     * After a dot a digit must follow, so "n.0_1" is one name while "a.b" stops at "a" and the
     * member access lexes as IDENTIFIER DOT IDENTIFIER.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("\\.?[A-Za-z_$][\\w$]*(?:\\.\\d[\\w$]*)*");

    private final CharStream input;
    private final String text;
    /**
     * Given to every CommonToken so each token reports this lexer and the input stream as its
     * source.
     */
    private final Pair<TokenSource, CharStream> source;
    /**
     * Reused for every pattern: matches swaps pattern and region, and take reads the end and text
     * of the last match, so take must directly follow a successful matches.
     */
    private final Matcher matcher;
    private int position;
    private int line = 1;
    /**
     * Index of the current line's first character, used to turn an index into a 0-based column.
     */
    private int lineStart;
    /**
     * Count of "{" minus "}" tokens read so far; zero means outside every function body.
     */
    private int depth;
    /**
     * Stays true until a token or comment is read on the line, so the function test runs once per
     * line and the rest of a kept header line is lexed normally.
     */
    private boolean atLineStart = true;

    public SourceLexer(CharStream input) {
        this.input = input;
        // The size check keeps an empty stream from asking for the interval 0 to -1.
        this.text = input.size() == 0 ? "" : input.getText(Interval.of(0, input.size() - 1));
        this.source = new Pair<>(this, input);
        // The empty pattern only creates the Matcher; matches sets the real pattern before each
        // use.
        this.matcher = Pattern.compile("").matcher(text);
    }

    @Override
    public Token nextToken() {
        while (position < text.length()) {
            char c = text.charAt(position);
            // Runs before the newline and whitespace cases, so at depth zero a line is judged
            // before any of it is read; leading blanks are trimmed inside startsFunction.
            if (atLineStart && depth == 0 && !startsFunction()) {
                skipLine();
            } else if (c == '\n') {
                position++;
                line++;
                lineStart = position;
                atLineStart = true;
            } else if (Character.isWhitespace(c)) {
                position++;
            } else if (text.startsWith("//", position)) {
                atLineStart = false;
                while (position < text.length() && text.charAt(position) != '\n') position++;
            } else {
                atLineStart = false;
                return readToken(c);
            }
        }
        // Empty range at the end of text; each later call returns EOF again since position stays
        // at the end.
        return token(Token.EOF, position, position, "<EOF>");
    }

    /**
     * Whether the line from the current position is part of a function: its header (the next
     * non-blank line is "{"), or the "{" itself.
     */
    private boolean startsFunction() {
        // "main ()" followed by blank lines and then a line of just "{" gives true; a line
        // followed by "{ x" gives false; a line starting with "{" is kept itself.
        int end = lineEnd(position);
        if (text.substring(position, end).trim().startsWith("{")) return true;
        int next = end;
        while (next < text.length() && text.substring(next, lineEnd(next)).trim().isEmpty()) next = lineEnd(next) + 1;
        return next < text.length() && !text.substring(position, end).trim().isEmpty()
                && text.substring(next, lineEnd(next)).trim().equals("{");
    }

    private int lineEnd(int from) {
        int end = text.indexOf('\n', from);
        return end < 0 ? text.length() : end;
    }

    private void skipLine() {
        // atLineStart is left true, so the following line is tested too; on a last line without
        // newline position stops at the text's length.
        position = lineEnd(position);
        if (position < text.length()) {
            position++;
            line++;
            lineStart = position;
        }
    }

    private Token readToken(char c) {
        int start = position;
        // Order matters: "[" and "<" try their patterns before punctuation, and a digit tries a
        // constant before any name.
        if (c == '[' && matches(LOCATION_PATTERN)) return take(LOCATION, start);
        if (c == '<' && matches(ANGLE_PATTERN)) {
            // "<bb 3>" gives BASIC_BLOCK, "<L0>" LABEL, "<retval>" IDENTIFIER and any other match
            // TYPE_NAME.
            int type = matcher.group(1) != null ? BASIC_BLOCK : matcher.group(2) != null ? LABEL
                    : matcher.group(3) != null ? IDENTIFIER : TYPE_NAME;
            return take(type, start);
        }
        if (c == '"' && matches(STRING_PATTERN)) return take(STRING, start);
        if (Character.isDigit(c) && matches(CONSTANT_PATTERN)) return take(CONSTANT, start);
        // A dot that fails startsName, or a name-starting dot with no letter after it, skips this
        // case and lexes as DOT or ELLIPSIS below.
        if ((c != '.' || startsName()) && matches(IDENTIFIER_PATTERN)) {
            return take(words.getOrDefault(matcher.group(), IDENTIFIER), start);
        }
        // Longest first: "->" becomes ARROW rather than MINUS then GT; the end check keeps
        // substring inside the text near its end.
        for (int length = 3; length > 0; length--) {
            if (start + length <= text.length()) {
                Integer type = operators.get(text.substring(start, start + length));
                if (type != null) {
                    position += length;
                    // Braces inside strings belong to STRING tokens and do not move depth.
                    if (type == LBRACE) depth++;
                    if (type == RBRACE) depth--;
                    return token(type, start, position, text.substring(start, position));
                }
            }
        }
        // A character nothing matches, such as "@", becomes a one-character invalid token and
        // lexing goes on after it.
        position++;
        return token(Token.INVALID_TYPE, start, position, String.valueOf(c));
    }

    /**
     * A dot starts a name (".LC0") unless it follows a name or a closing bracket (a member access).
     */
    private boolean startsName() {
        // Nothing comes before the first character, so a dot there starts a name.
        if (position == 0) return true;
        char before = text.charAt(position - 1);
        // In "x.y" the dot follows 'x' and in "(*p).f" it follows ')', so both are member
        // accesses; in "= .LC0" it follows a space and starts a name.
        return !(Character.isLetterOrDigit(before) || before == '_' || before == ')' || before == ']');
    }

    private boolean matches(Pattern pattern) {
        matcher.usePattern(pattern);
        // lookingAt needs a match starting exactly at position but not running to the end of the
        // region.
        matcher.region(position, text.length());
        return matcher.lookingAt();
    }

    private Token take(int type, int start) {
        position = matcher.end();
        return token(type, start, position, matcher.group());
    }

    private Token token(int type, int start, int end, String tokenText) {
        // CommonToken's stop index is inclusive, hence end - 1; the EOF token thus has stop one
        // below start.
        CommonToken token = new CommonToken(source, type, Token.DEFAULT_CHANNEL, start, end - 1);
        token.setText(tokenText);
        token.setLine(line);
        token.setCharPositionInLine(start - lineStart);
        return token;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getCharPositionInLine() {
        // Column of the cursor, which lies just past the last token returned.
        return position - lineStart;
    }

    @Override
    public CharStream getInputStream() {
        return input;
    }

    @Override
    public String getSourceName() {
        return input.getSourceName();
    }

    @Override
    public void setTokenFactory(TokenFactory<?> factory) {
        // Tokens are made here, as CommonTokens.
    }

    @Override
    public TokenFactory<?> getTokenFactory() {
        // Callers get ANTLR's default factory; nextToken builds its CommonTokens without it.
        return CommonTokenFactory.DEFAULT;
    }
}
