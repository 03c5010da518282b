package unnamed;

import static unnamed.SourceLexer.*;

import java.util.Arrays;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

/**
 * Recursive-descent parser of SourceLexer's tokens: builds the parse tree of a GCC 12 CFG dump
 * from the rule contexts of this package, whose classes fix the rule indices. The rules (index
 * and name) are:
 * <pre>
 * 0   root                  : functionDefinition* EOF
 * 103 functionDefinition    : declarationSpecifiers abstractDeclarator? declarator compoundStatement
 * 36  declarationSpecifiers : declarationSpecifier+
 * 37  declarationSpecifier  : storageClassSpecifier | typeSpecifier | typeQualifier
 * 40  storageClassSpecifier : STORAGE
 * 41  typeSpecifier         : BASE_TYPE | structOrUnionSpecifier | enumSpecifier | typedefName
 * 42  structOrUnionSpecifier: structOrUnion IDENTIFIER? ('.' TYPE_NAME)*      ("struct FRAME.outer")
 * 43  structOrUnion         : 'struct' | 'union'
 * 49  enumSpecifier         : 'enum' TYPE_NAME
 * 54  typeQualifier         : QUALIFIER
 * 74  typedefName           : TYPE_NAME          (an identifier in a type's place is retyped)
 * 57  declarator            : pointer? directDeclarator
 * 58  directDeclarator      : IDENTIFIER ('(' parameterTypeList? ')')? ('[' ... ']')*
 * 65  pointer               : ('*' QUALIFIER*)+
 * 67  parameterTypeList     : parameterList (',' '...')?
 * 68  parameterList         : parameterDeclaration (',' parameterDeclaration)*
 * 69  parameterDeclaration  : declarationSpecifiers abstractDeclarator? (declarator | pointer)?
 * 72  abstractDeclarator    : pointer? '(' pointer TYPE_NAME? ')' '(' parameterTypeList? ')'   (a function pointer)
 * 71  typeName              : the tokens of a cast's type
 * 35  declaration           : declarationSpecifiers ('[' ... ']')* abstractDeclarator? initDeclaratorList ';'
 * 38  initDeclaratorList    : initDeclarator (',' initDeclarator)*
 * 39  initDeclarator        : declarator ('=' initializer)?
 * 75  initializer           : constructor | expression
 * 87  compoundStatement     : '{' blockItem* '}'
 * 88  blockItem             : declaration | statement
 * 90  expressionStatement   : LOCATION* expression end
 * 91  ifStatement           : LOCATION* 'if' '(' expression ')' ignored ('else' ignored)?
 * 92  switchStatement       : LOCATION* 'switch' '(' expression ')' ignored
 * 99  returnStatement       : LOCATION* 'return' expression? end
 * 79  ignored               : labels, gotos, case lists, asm, "x = {CLOBBER}"
 *     end                   : ';' ('[' ... ']')?                              ("; [INV]")
 * 29  expression            : assignmentExpression
 * 27  assignmentExpression  : unaryExpression assignmentOperator expression | conditionalExpression
 * 28  assignmentOperator    : '='
 * 26  conditionalExpression : logicalOrExpression ('?' expression ':' conditionalExpression)?
 * 25..16 logicalOr, logicalAnd, inclusiveOr, exclusiveOr, and, equality, relational, shift,
 *        additive, multiplicative: operand (operator operand)*, made only where there is an operator
 * 15  castExpression        : LOCATION* '(' typeName ')' castExpression | unaryExpression
 * 13  unaryExpression       : LOCATION* (unaryOperator castExpression | postfixExpression)
 * 14  unaryOperator         : '&' | '*' | '+' | '-' | '~' | '!'
 * 6   postfixExpression     : postfixExpression '->' IDENTIFIER | access | call
 * 8   access                : access '.' name | access '[' expression ']' | name
 * 9   name                  : IDENTIFIER | primaryExpression | postfixExpression
 * 10  call                  : callee '(' argumentList ')'
 * 1   callee                : IDENTIFIER
 * 11  argumentList          : (expression (',' expression)*)?
 * 2   primaryExpression     : CONSTANT | STRING+ | '(' expression ')' | treeCode | constructor
 * 3   treeCode              : TREE_CODE ('&lt;' ... '&gt;')? ('[' expressions ']' | '(' expressions ')')?
 *                             (MEM, ABS_EXPR, VIEW_CONVERT_EXPR ..., __complex__)
 * 4   constructor           : '{' ... '}'
 * </pre>
 * Syntax errors go to the error listeners; parsing stops at the first one.
 */
public final class SourceGrammarParser extends Parser {

    /**
     * One slot per rule index, 0 to 103, as the rule table above lists them.
     */
    private static final String[] ruleNames = new String[104];

    static {
        // Indices that no context uses keep placeholder names such as "rule5".
        Arrays.setAll(ruleNames, i -> "rule" + i);
        String[] names = {"0 root", "1 callee", "2 primaryExpression", "3 treeCode", "4 constructor",
                "6 postfixExpression", "8 access", "9 name", "10 call", "11 argumentList", "13 unaryExpression",
                "14 unaryOperator", "15 castExpression", "16 multiplicativeExpression", "17 additiveExpression",
                "18 shiftExpression", "19 relationalExpression", "20 equalityExpression", "21 andExpression",
                "22 exclusiveOrExpression", "23 inclusiveOrExpression", "24 logicalAndExpression",
                "25 logicalOrExpression", "26 conditionalExpression", "27 assignmentExpression",
                "28 assignmentOperator", "29 expression", "35 declaration", "36 declarationSpecifiers",
                "37 declarationSpecifier", "38 initDeclaratorList", "39 initDeclarator", "40 storageClassSpecifier",
                "41 typeSpecifier", "42 structOrUnionSpecifier", "43 structOrUnion", "49 enumSpecifier",
                "54 typeQualifier", "57 declarator", "58 directDeclarator", "65 pointer", "67 parameterTypeList",
                "68 parameterList", "69 parameterDeclaration", "71 typeName", "72 abstractDeclarator",
                "74 typedefName", "75 initializer", "79 ignored", "87 compoundStatement", "88 blockItem",
                "90 expressionStatement", "91 ifStatement", "92 switchStatement", "99 returnStatement",
                "103 functionDefinition"};
        for (String name : names) {
            String[] indexAndName = name.split(" ");
            // Each entry is split at its single space, so a rule name must not contain one.
            ruleNames[Integer.parseInt(indexAndName[0])] = indexAndName[1];
        }
    }

    /**
     * The contexts of the binary operators' levels, by rule index 16 (tightest) to 25.
     */
    private static final ContextMaker[] binaryContexts = {MultiplicativeExpressionContext::new,
            AdditiveExpressionContext::new, ShiftExpressionContext::new, RelationalExpressionContext::new,
            EqualityExpressionContext::new, AndExpressionContext::new, ExclusiveOrExpressionContext::new,
            InclusiveOrExpressionContext::new, LogicalAndExpressionContext::new, LogicalOrExpressionContext::new};

    /**
     * The parser is written by hand: no ATN is built, and rules are plain methods that add their
     * contexts to the parent given.
     */
    public SourceGrammarParser(TokenStream input) {
        super(input);
    }

    public RootContext root() {
        // The root has no parent and invoking state -1.
        RootContext root = new RootContext(null, -1);
        root.start = _input.LT(1);
        try {
            while (type(1) != Token.EOF) functionDefinition(root);
            // EOF is matched as a leaf without being consumed.
            match(Token.EOF, root);
        } catch (ParseCancellationException e) {
            // Already reported to the error listeners.
        }
        return root;
    }

    private void functionDefinition(ParserRuleContext parent) {
        FunctionDefinitionContext ctx = add(new FunctionDefinitionContext(parent, 0));
        declarationSpecifiers(ctx);
        // GCC prints a function pointer's type between the return type and the declared name.
        if (isFunctionPointer()) abstractDeclarator(ctx);
        declarator(ctx);
        compoundStatement(ctx);
    }

    /* ********************************* declarations ********************************* */

    private void declarationSpecifiers(ParserRuleContext parent) {
        DeclarationSpecifiersContext ctx = add(new DeclarationSpecifiersContext(parent, 0));
        // An identifier is read as a type only while no type has been seen. After one, it is the
        // declarator's name, as in "foo_t x", where foo_t is the type and x the name.
        boolean typeSeen = false;
        while (true) {
            int type = type(1);
            if (type == STORAGE) {
                take(add(new StorageClassSpecifierContext(add(new DeclarationSpecifierContext(ctx, 0)), 0)));
            } else if (type == QUALIFIER) {
                take(add(new TypeQualifierContext(add(new DeclarationSpecifierContext(ctx, 0)), 0)));
            } else if (type == BASE_TYPE || type == STRUCT || type == UNION || type == ENUM || type == TYPE_NAME
                    || type == IDENTIFIER && !typeSeen) {
                typeSpecifier(add(new TypeSpecifierContext(add(new DeclarationSpecifierContext(ctx, 0)), 0)));
                typeSeen = true;
            } else {
                break;
            }
        }
        // Specifiers alone, or none, without a type are a syntax error.
        if (!typeSeen) throw error("a type");
    }

    private void typeSpecifier(TypeSpecifierContext ctx) {
        int type = type(1);
        if (type == STRUCT || type == UNION) {
            StructOrUnionSpecifierContext specifier = add(new StructOrUnionSpecifierContext(ctx, 0));
            take(add(new StructOrUnionContext(specifier, 0)));
            // The tag name is optional.
            if (type(1) == IDENTIFIER) take(specifier);
            // The frame of a nested function's parent: "struct FRAME.outer"
            while (type(1) == DOT && type(2) == IDENTIFIER) {
                take(specifier);
                // The part after the '.' is retyped as a type's name.
                takeAs(TYPE_NAME, specifier);
            }
        } else if (type == ENUM) {
            EnumSpecifierContext specifier = add(new EnumSpecifierContext(ctx, 0));
            take(specifier);
            if (type(1) == IDENTIFIER) takeAs(TYPE_NAME, specifier);
        } else if (type == BASE_TYPE) {
            take(ctx);
        } else {
            // Reached with TYPE_NAME or a leading IDENTIFIER; both end up as TYPE_NAME.
            takeAs(TYPE_NAME, add(new TypedefNameContext(ctx, 0)));
        }
    }

    private void declarator(ParserRuleContext parent) {
        DeclaratorContext ctx = add(new DeclaratorContext(parent, 0));
        if (type(1) == STAR) pointer(ctx);
        DirectDeclaratorContext direct = add(new DirectDeclaratorContext(ctx, 0));
        match(IDENTIFIER, direct);
        if (type(1) == LPAREN) {
            take(direct);
            if (type(1) != RPAREN) parameterTypeList(direct);
            match(RPAREN, direct);
        }
        while (type(1) == LBRACKET) balanced(direct, LBRACKET, RBRACKET);
    }

    private void pointer(ParserRuleContext parent) {
        PointerContext ctx = add(new PointerContext(parent, 0));
        while (type(1) == STAR || type(1) == QUALIFIER) take(ctx);
    }

    private void parameterTypeList(ParserRuleContext parent) {
        ParameterTypeListContext ctx = add(new ParameterTypeListContext(parent, 0));
        ParameterListContext list = add(new ParameterListContext(ctx, 0));
        parameterDeclaration(list);
        // Stops before ", ..." so the ellipsis goes to the parameter type list and not to a
        // parameter declaration.
        while (type(1) == COMMA && type(2) != ELLIPSIS) {
            take(list);
            parameterDeclaration(list);
        }
        if (type(1) == COMMA) {
            // Takes the ',' and then the '...'.
            take(ctx);
            take(ctx);
        }
    }

    private void parameterDeclaration(ParserRuleContext parent) {
        ParameterDeclarationContext ctx = add(new ParameterDeclarationContext(parent, 0));
        declarationSpecifiers(ctx);
        if (isFunctionPointer()) abstractDeclarator(ctx);
        // Looks past '*' and qualifiers without consuming them. "int * p" gets a declarator, "int
        // *" only a pointer, and "int" neither.
        int i = 1;
        while (type(i) == STAR || type(i) == QUALIFIER) i++;
        if (type(i) == IDENTIFIER) declarator(ctx);
        else if (i > 1) pointer(ctx);
    }

    /**
     * Whether a function pointer's type follows.
     */
    private boolean isFunctionPointer() {
        int i = 1;
        while (type(i) == STAR || type(i) == QUALIFIER) i++;
        // Function-pointer types open with "(*", after any leading '*' and qualifiers.
        return type(i) == LPAREN && type(i + 1) == STAR;
    }

    /**
     * A function pointer's type after its return type, "(*<T82f>) (int)" or "* (*unaryfunc) (int)",
     * which GCC prints before the declared name.
     */
    private void abstractDeclarator(ParserRuleContext parent) {
        AbstractDeclaratorContext ctx = add(new AbstractDeclaratorContext(parent, 0));
        if (type(1) == STAR) pointer(ctx);
        match(LPAREN, ctx);
        pointer(ctx);
        // The name inside the parentheses is optional and becomes a type's name.
        if (type(1) == TYPE_NAME || type(1) == IDENTIFIER) takeAs(TYPE_NAME, ctx);
        match(RPAREN, ctx);
        match(LPAREN, ctx);
        if (type(1) != RPAREN) parameterTypeList(ctx);
        match(RPAREN, ctx);
    }

    private void declaration(ParserRuleContext parent) {
        DeclarationContext ctx = add(new DeclarationContext(parent, 0));
        declarationSpecifiers(ctx);
        // The array type of a variable-length array's pointer: "int[0:D.5324] * a.3;"
        while (type(1) == LBRACKET) balanced(ctx, LBRACKET, RBRACKET);
        if (isFunctionPointer()) abstractDeclarator(ctx);
        InitDeclaratorListContext list = add(new InitDeclaratorListContext(ctx, 0));
        initDeclarator(list);
        while (type(1) == COMMA) {
            take(list);
            initDeclarator(list);
        }
        match(SEMI, ctx);
    }

    private void initDeclarator(ParserRuleContext parent) {
        InitDeclaratorContext ctx = add(new InitDeclaratorContext(parent, 0));
        declarator(ctx);
        if (type(1) == ASSIGN) {
            take(ctx);
            InitializerContext initializer = add(new InitializerContext(ctx, 0));
            // A brace initializer is kept unparsed, as a balanced constructor.
            if (type(1) == LBRACE) balanced(add(new ConstructorContext(initializer, 0)), LBRACE, RBRACE);
            else expression(initializer);
        }
    }

    /**
     * Starts with a type: a specifier, or an identifier (a typedef name) before a name or a '*'.
     */
    private boolean isDeclaration(int i) {
        int type = type(i);
        return type == STORAGE || type == QUALIFIER || type == BASE_TYPE || type == STRUCT || type == UNION
                || type == ENUM || type == TYPE_NAME
                || type == IDENTIFIER && (type(i + 1) == IDENTIFIER || type(i + 1) == STAR);
    }

    /* ********************************* statements ********************************* */

    private void compoundStatement(ParserRuleContext parent) {
        CompoundStatementContext ctx = add(new CompoundStatementContext(parent, 0));
        match(LBRACE, ctx);
        // Stopping at EOF lets the match below report the missing '}' instead of looping.
        while (type(1) != RBRACE && type(1) != Token.EOF) {
            BlockItemContext item = add(new BlockItemContext(ctx, 0));
            if (isDeclaration(1)) declaration(item);
            else statement(item);
        }
        match(RBRACE, ctx);
    }

    private void statement(ParserRuleContext parent) {
        // LOCATION tokens are skipped only to pick the kind of statement; the chosen context then
        // takes them.
        int i = 1;
        while (type(i) == LOCATION) i++;
        int type = type(i);
        // Labels: a basic block, a label token, or an identifier followed by ':'.
        if (type == BASIC_BLOCK || type == LABEL || type == IDENTIFIER && type(i + 1) == COLON) {
            IgnoredContext ctx = locations(add(new IgnoredContext(parent, 0)));
            take(ctx);
            match(COLON, ctx);
        } else if (type == GOTO) {
            gotoStatement(locations(add(new IgnoredContext(parent, 0))));
        } else if (type == IF) {
            IfStatementContext ctx = locations(add(new IfStatementContext(parent, 0)));
            take(ctx);
            parenthesized(ctx);
            // Each branch of an if must be a goto.
            gotoStatement(add(new IgnoredContext(ctx, 0)));
            if (type(1) == ELSE) {
                take(ctx);
                gotoStatement(add(new IgnoredContext(ctx, 0)));
            }
        } else if (type == SWITCH) {
            SwitchStatementContext ctx = locations(add(new SwitchStatementContext(parent, 0)));
            take(ctx);
            parenthesized(ctx);
            // The switch's case list is taken as one unparsed '<' ... '>' group.
            balanced(add(new IgnoredContext(ctx, 0)), LT, GT);
        } else if (type == RETURN) {
            ReturnStatementContext ctx = locations(add(new ReturnStatementContext(parent, 0)));
            take(ctx);
            if (type(1) != SEMI) expression(ctx);
            endStatement(ctx);
        } else if (type == ASM || assignsConstructor(i)) {
            IgnoredContext ctx = locations(add(new IgnoredContext(parent, 0)));
            while (type(1) != SEMI && type(1) != Token.EOF) {
                if (type(1) == LPAREN) balanced(ctx, LPAREN, RPAREN);
                else if (type(1) == LBRACE) balanced(ctx, LBRACE, RBRACE);
                else take(ctx);
            }
            endStatement(ctx);
        } else {
            ExpressionStatementContext ctx = locations(add(new ExpressionStatementContext(parent, 0)));
            expression(ctx);
            endStatement(ctx);
        }
    }

    /**
     * The ';' and a note after it: "[INV]", "[static-chain: &FRAME.0]".
     */
    private void endStatement(ParserRuleContext ctx) {
        match(SEMI, ctx);
        if (type(1) == LBRACKET) balanced(ctx, LBRACKET, RBRACKET);
    }

    /**
     * "goto &lt;bb 3&gt;; [INV]"
     */
    private void gotoStatement(ParserRuleContext ctx) {
        match(GOTO, ctx);
        // The goto target must be a basic block, a label or an identifier.
        if (type(1) != BASIC_BLOCK && type(1) != LABEL && type(1) != IDENTIFIER) throw error("a label");
        take(ctx);
        endStatement(ctx);
    }

    private void parenthesized(ParserRuleContext ctx) {
        match(LPAREN, ctx);
        expression(ctx);
        match(RPAREN, ctx);
    }

    /**
     * "x = {...};", such as "x = {CLOBBER(eol)};": no value flows.
     */
    private boolean assignsConstructor(int i) {
        for (; type(i) != SEMI && type(i) != Token.EOF; i++) {
            // The first '=' decides: "x = {CLOBBER};" is true, "x = y;" is false. A '=' after the
            // ';' is never looked at.
            if (type(i) == ASSIGN) return type(i + 1) == LBRACE;
        }
        return false;
    }

    private <C extends ParserRuleContext> C locations(C ctx) {
        while (type(1) == LOCATION) take(ctx);
        return ctx;
    }

    /* ********************************* expressions ********************************* */

    private void expression(ParserRuleContext parent) {
        ExpressionContext ctx = add(new ExpressionContext(parent, 0));
        AssignmentExpressionContext assignment = add(new AssignmentExpressionContext(ctx, 0));
        // Decided by lookahead, before anything is consumed.
        if (isAssignment()) {
            unaryExpression(assignment);
            match(ASSIGN, add(new AssignmentOperatorContext(assignment, 0)));
            expression(assignment);
        } else {
            adopt(assignment, conditionalExpression());
        }
    }

    /**
     * An '=' before the end of the expression (';', ',' or a closing bracket).
     */
    private boolean isAssignment() {
        int depth = 0;
        for (int i = 1; type(i) != Token.EOF; i++) {
            int type = type(i);
            if (type == LPAREN || type == LBRACKET || type == LBRACE) depth++;
            else if (type == RPAREN || type == RBRACKET || type == RBRACE) depth--;
            // A ',' or ';' at depth 0 ends the scan, so in "f (a, b = c)" the argument a is no
            // assignment. A closer below depth 0 belongs to the enclosing expression.
            if (depth < 0 || depth == 0 && (type == SEMI || type == COMMA)) return false;
            // An '=' inside brackets does not count.
            if (depth == 0 && type == ASSIGN) return true;
        }
        return false;
    }

    /**
     * Returns the expression without a parent; it is made a conditionalExpression only if it has a
     * '?'.
     */
    private ParserRuleContext conditionalExpression() {
        ParserRuleContext condition = binaryExpression(25);
        // Without a '?', the binary expression is returned unwrapped, so no conditional context is
        // made.
        if (type(1) != QUESTION) return condition;
        ConditionalExpressionContext ctx = new ConditionalExpressionContext(null, 0);
        adopt(ctx, condition);
        take(ctx);
        expression(ctx);
        match(COLON, ctx);
        // The else part nests to the right: "a ? b : c ? d : e" reads as a ? b : (c ? d : e).
        adopt(ctx, conditionalExpression());
        return ctx;
    }

    /**
     * Operands joined by the operators of rule maxLevel and tighter ones, left to right; returned
     * without a parent.
     */
    private ParserRuleContext binaryExpression(int maxLevel) {
        ParserRuleContext left = castExpression(null);
        // Precedence climbing. In "a - b * c + d", the right side of '-' is parsed at level 16 and
        // takes "b * c". The loop then takes '+', giving ((a - (b * c)) + d).
        for (int level = level(type(1)); level != 0 && level <= maxLevel; level = level(type(1))) {
            // The array is indexed by level - 16, so its order must follow level().
            ParserRuleContext ctx = binaryContexts[level - 16].make(null, 0);
            adopt(ctx, left);
            take(ctx);
            // Parsing the right operand one level tighter makes operators of the same level
            // associate to the left.
            adopt(ctx, binaryExpression(level - 1));
            left = ctx;
        }
        return left;
    }

    private static int level(int operator) {
        switch (operator) {
            case STAR: case SLASH: case PERCENT: return 16;
            case PLUS: case MINUS: return 17;
            case SHL: case SHR: return 18;
            case LT: case GT: case LE: case GE: return 19;
            case EQ: case NE: return 20;
            case AMP: return 21;
            case CARET: return 22;
            case PIPE: return 23;
            case ANDAND: return 24;
            case OROR: return 25;
            // 0 means "not a binary operator" and ends the loop in binaryExpression.
            default: return 0;
        }
    }

    private ParserRuleContext castExpression(ParserRuleContext parent) {
        CastExpressionContext ctx = add(new CastExpressionContext(parent, 0));
        int i = 1;
        while (type(i) == LOCATION) i++;
        // A '(' followed by a type is a cast; any other '(' is left to the unary expression.
        if (type(i) == LPAREN && isType(i + 1)) {
            locations(ctx);
            take(ctx);
            TypeNameContext typeName = add(new TypeNameContext(ctx, 0));
            while (type(1) != RPAREN && type(1) != Token.EOF) {
                if (type(1) == LPAREN) balanced(typeName, LPAREN, RPAREN);
                else takeAs(type(1) == IDENTIFIER ? TYPE_NAME : type(1), typeName);
            }
            match(RPAREN, ctx);
            castExpression(ctx);
        } else {
            unaryExpression(ctx);
        }
        return ctx;
    }

    private boolean isType(int i) {
        // A bare identifier is a type when an operand follows its ')', as in "(foo_t) x" but not
        // "(a) + b", or when "(*" follows it.
        return isDeclaration(i) || type(i) == IDENTIFIER && (type(i + 1) == RPAREN && isOperand(type(i + 2))
                || type(i + 1) == LPAREN && type(i + 2) == STAR);
    }

    private static boolean isOperand(int type) {
        return type == IDENTIFIER || type == CONSTANT || type == STRING || type == LPAREN || type == LOCATION
                || type == AMP || type == STAR || type == MINUS || type == TILDE || type == NOT;
    }

    private void unaryExpression(ParserRuleContext parent) {
        UnaryExpressionContext ctx = locations(add(new UnaryExpressionContext(parent, 0)));
        int type = type(1);
        if (type == AMP || type == STAR || type == PLUS || type == MINUS || type == TILDE || type == NOT) {
            take(add(new UnaryOperatorContext(ctx, 0)));
            castExpression(ctx);
        } else {
            postfixExpression(ctx);
        }
    }

    /**
     * Builds the chain of '->', '.' and '[]' from the left; a '.' or '[' after a '->' continues
     * through a name that holds the postfixExpression so far.
     */
    private void postfixExpression(ParserRuleContext parent) {
        ParserRuleContext current;
        // An identifier followed by '(' is a call, unless it is a tree code such as "__complex__
        // (".
        if (type(1) == IDENTIFIER && type(2) == LPAREN && !isTreeCode()) {
            current = call();
        } else {
            current = adopt(new AccessContext(null, 0), name(null));
        }
        while (type(1) == DOT || type(1) == LBRACKET || type(1) == ARROW) {
            if (type(1) == ARROW) {
                // The left side of '->' must be a postfix expression; anything else is wrapped in
                // one first.
                PostfixExpressionContext ctx = adopt(new PostfixExpressionContext(null, 0),
                        current instanceof PostfixExpressionContext ? current
                                : adopt(new PostfixExpressionContext(null, 0), current));
                take(ctx);
                match(IDENTIFIER, ctx);
                current = ctx;
            } else {
                // The left side of '.' or '[' must be an access; a postfix expression is wrapped
                // first in a name and then in an access.
                AccessContext ctx = adopt(new AccessContext(null, 0), current instanceof AccessContext ? current
                        : adopt(new AccessContext(null, 0), adopt(new NameContext(null, 0), current)));
                if (type(1) == DOT) {
                    take(ctx);
                    match(IDENTIFIER, add(new NameContext(ctx, 0)));
                } else {
                    take(ctx);
                    expression(ctx);
                    match(RBRACKET, ctx);
                }
                current = ctx;
            }
        }
        // The parent always gets a postfix expression.
        adopt(parent, current instanceof PostfixExpressionContext ? current
                : adopt(new PostfixExpressionContext(null, 0), current));
    }

    private NameContext name(ParserRuleContext parent) {
        NameContext ctx = add(new NameContext(parent, 0));
        // An identifier is a plain name unless it starts a tree code.
        if (type(1) == IDENTIFIER && !isTreeCode()) take(ctx);
        else primaryExpression(ctx);
        return ctx;
    }

    private FunctionCallContext call() {
        FunctionCallContext ctx = add(new FunctionCallContext(null, 0));
        take(add(new CalleeContext(ctx, 0)));
        match(LPAREN, ctx);
        ArgumentListContext arguments = add(new ArgumentListContext(ctx, 0));
        if (type(1) != RPAREN) {
            expression(arguments);
            while (type(1) == COMMA) {
                take(arguments);
                expression(arguments);
            }
        }
        match(RPAREN, ctx);
        return ctx;
    }

    private void primaryExpression(ParserRuleContext parent) {
        PrimaryExpressionContext ctx = add(new PrimaryExpressionContext(parent, 0));
        int type = type(1);
        if (type == CONSTANT) {
            take(ctx);
        } else if (type == STRING) {
            while (type(1) == STRING) take(ctx);
        } else if (type == LPAREN) {
            parenthesized(ctx);
        } else if (type == LBRACE) {
            balanced(add(new ConstructorContext(ctx, 0)), LBRACE, RBRACE);
        } else if (type == IDENTIFIER) {
            TreeCodeContext code = add(new TreeCodeContext(ctx, 0));
            // The tree code's name is retyped, whatever the lexer made of it.
            takeAs(TREE_CODE, code);
            if (type(1) == LABEL) {
                // "REALPART_EXPR <D.5319>": the lexer took the operand for a label
                Token operand = _input.LT(1);
                ((CommonToken) operand).setText(operand.getText().substring(1, operand.getText().length() - 1));
                // The operand, its first and last characters removed, is taken as an identifier.
                takeAs(IDENTIFIER, code);
            } else if (type(1) == LT) {
                // Angle-bracket operands, as in "MEM <int>", are kept unparsed.
                balanced(code, LT, GT);
            }
            if (type(1) == LBRACKET || type(1) == LPAREN) {
                int close = type(1) == LBRACKET ? RBRACKET : RPAREN;
                // Comma-separated operands, up to the closer that matches the opener.
                do {
                    take(code);
                    expression(code);
                } while (type(1) == COMMA);
                match(close, code);
            }
        } else {
            throw error("an expression");
        }
    }

    /**
     * A GIMPLE tree code: "MEM[(int *)p + 4B]", "MEM &lt;int&gt; [(void *)&x]", a name in capitals
     * with a '&lt;' right before its operands ("ABS_EXPR &lt;x&gt;", "VIEW_CONVERT_EXPR&lt;int&gt;(f)";
     * a comparison has spaces around its '&lt;'), or a complex constant, "__complex__ (0.0, 1.0e+0)".
     */
    private boolean isTreeCode() {
        String text = _input.LT(1).getText();
        // MEM is a tree code only before '[' or '<'; anywhere else it is an ordinary name.
        if (text.equals("__complex__") || text.equals("MEM") && (type(2) == LBRACKET || type(2) == LT)) return true;
        // The token after the '<' must start right where the '<' ends: "ABS_EXPR <x>" is a tree
        // code, while a comparison "A < b" has a space there.
        return text.matches("[A-Z][A-Z_]*") && (type(2) == LABEL
                || type(2) == LT && _input.LT(3).getStartIndex() == _input.LT(2).getStopIndex() + 1);
    }

    /* ********************************* tokens ********************************* */

    private int type(int i) {
        return _input.LA(i);
    }

    /**
     * Adds the context to its parent's children (when it has a parent) and returns it.
     */
    private <C extends ParserRuleContext> C add(C ctx) {
        // The context's start is the next token, at the moment it is made.
        ctx.start = _input.LT(1);
        // Detached contexts (null parent) are linked later by adopt.
        if (ctx.getParent() != null) ctx.getParent().addChild(ctx);
        return ctx;
    }

    /**
     * Makes the detached child a child of the context, and returns the context.
     */
    private static <C extends ParserRuleContext> C adopt(C ctx, ParserRuleContext child) {
        // Links both ways: the child's parent and the parent's children.
        child.setParent(ctx);
        ctx.addChild(child);
        return ctx;
    }

    private void take(ParserRuleContext ctx) {
        ctx.addChild(new TerminalNodeImpl(_input.LT(1)));
        _input.consume();
    }

    /**
     * Takes the token as one of the given type: an identifier in a type's place is a type's name.
     */
    private void takeAs(int type, ParserRuleContext ctx) {
        ((CommonToken) _input.LT(1)).setType(type);
        take(ctx);
    }

    private void match(int type, ParserRuleContext ctx) {
        if (type(1) != type) throw error(getVocabulary().getDisplayName(type));
        // EOF is added as a leaf but not consumed, since it cannot be consumed.
        if (type == Token.EOF) ctx.addChild(new TerminalNodeImpl(_input.LT(1)));
        else take(ctx);
    }

    /**
     * Takes an open bracket, everything up to its closing one, and that one. An identifier after
     * 'struct', 'union' or 'enum' is a type's name.
     */
    private void balanced(ParserRuleContext ctx, int open, int close) {
        int depth = 0;
        do {
            int type = type(1);
            // EOF inside the brackets is reported as a missing closer.
            if (type == Token.EOF) throw error(getVocabulary().getDisplayName(close));
            // Only the given bracket kind is counted; other brackets inside are taken as plain
            // tokens.
            if (type == open) depth++;
            if (type == close) depth--;
            // The previous token is the one just consumed; at the very start there is none, and 0
            // stands for it.
            int previous = _input.LT(-1) == null ? 0 : _input.LT(-1).getType();
            if (type == IDENTIFIER && (previous == STRUCT || previous == UNION || previous == ENUM)) {
                takeAs(TYPE_NAME, ctx);
            } else {
                take(ctx);
            }
        } while (depth > 0);
    }

    private ParseCancellationException error(String expected) {
        Token token = _input.LT(1);
        String message = String.format("line %d:%d expected %s at '%s'", token.getLine(),
                token.getCharPositionInLine(), expected, token.getText());
        RecognitionException exception = new RecognitionException(message, this, _input, null);
        // Listeners are told before the exception unwinds to root, which catches it without
        // reporting again.
        notifyErrorListeners(token, message, exception);
        return new ParseCancellationException(exception);
    }

    /**
     * The constructor of a rule's context.
     */
    private interface ContextMaker {
        ParserRuleContext make(ParserRuleContext parent, int invokingState);
    }

    @Override
    @Deprecated
    public String[] getTokenNames() {
        // Covers token types 0 through TREE_CODE.
        String[] names = new String[TREE_CODE + 1];
        Arrays.setAll(names, getVocabulary()::getDisplayName);
        return names;
    }

    @Override
    public Vocabulary getVocabulary() {
        return VOCABULARY;
    }

    @Override
    public String[] getRuleNames() {
        return ruleNames;
    }

    @Override
    public String getGrammarFileName() {
        return "SourceGrammar";
    }

    /**
     * Written by hand: there is no ATN.
     */
    @Override
    public ATN getATN() {
        return null;
    }
}
