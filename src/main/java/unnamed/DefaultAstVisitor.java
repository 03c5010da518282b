/*
 * Gives every grammar rule a visit method that simply visits the rule's children, so a rule's
 * result is whatever the subclass's defaultResult and aggregateResult fold from them. Methods
 * declared final keep that pass-through fixed; the eleven left open are exactly the ones
 * AstBuilder overrides. The class is generic in T, but AstBuilder extends it raw, so its results
 * travel as Object and are cast to VisitResult where used.
 */
package unnamed;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

public class DefaultAstVisitor<T> extends AbstractParseTreeVisitor<T> implements RuleVisitor<T> {

    /**
     * AstBuilder overrides this to visit only function definitions; the default here visits every
     * child.
     */
    @Override
    public T visitRoot(RootContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Folds the callee's children, so with AstBuilder a plain callee identifier arrives as one
     * Identifier node for visitFunctionCall.
     */
    @Override
    public final T visitCallee(CalleeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Adds no node of its own; identifier and string tokens reach the result through
     * visitTerminal.
     */
    @Override
    public final T visitPrimaryExpression(PrimaryExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitTreeCode(TreeCodeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitConstructor(ConstructorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext5(RuleContext5 ctx) {
        return visitChildren(ctx);
    }

    /**
     * Default for postfix forms without an ARROW token, whose children are folded.
     */
    @Override
    public T visitPostfixExpression(PostfixExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAccess(AccessContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * With AstBuilder, a name's IDENTIFIER token yields the single Identifier that visitAccess
     * expects.
     */
    @Override
    public final T visitName(NameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionCall(FunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Concatenates the nodes of every argument in order; visitFunctionCall hands that list to each
     * invocation.
     */
    @Override
    public final T visitArgumentList(ArgumentListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext12(ParserRuleContext12 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnaryExpression(UnaryExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An operator token such as STAR gets null from AstBuilder's visitTerminal and so adds
     * nothing.
     */
    @Override
    public final T visitUnaryOperator(UnaryOperatorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Its folded nodes are the operands that visitUnaryExpression wraps in Dereference.
     */
    @Override
    public final T visitCastExpression(CastExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Operand nodes are concatenated, and an operator token that is not IDENTIFIER, STRING or
     * LOCATION adds nothing, so with AstBuilder a * b yields [a, b]; the binary expression rules
     * below fold the same way.
     */
    @Override
    public final T visitMultiplicativeExpression(MultiplicativeExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitAdditiveExpression(AdditiveExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitShiftExpression(ShiftExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRelationalExpression(RelationalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitEqualityExpression(EqualityExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitAndExpression(AndExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitExclusiveOrExpression(ExclusiveOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitInclusiveOrExpression(InclusiveOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitLogicalAndExpression(LogicalAndExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitLogicalOrExpression(LogicalOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Condition and both branches fold into one flat node list.
     */
    @Override
    public final T visitConditionalExpression(ConditionalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAssignmentExpression(AssignmentExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitAssignmentOperator(AssignmentOperatorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Feeds the right side of visitAssignmentExpression, visitReturnStatement and indexed access;
     * each node it folds is treated separately there.
     */
    @Override
    public final T visitExpression(ExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext30(Rule30Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext31(Rule31Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext32(ParserRuleContext32 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext33(ParserRuleContext33 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext34(Rule34Context ctx) {
        return visitChildren(ctx);
    }

    /**
     * Default for declarations that are not struct-typed; AstBuilder's override falls back to it.
     */
    @Override
    public T visitDeclaration(DeclarationContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * For a struct declaration this folds down to the ARClass from visitStructOrUnionSpecifier.
     */
    @Override
    public final T visitDeclarationSpecifiers(DeclarationSpecifiersContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitDeclarationSpecifier(DeclarationSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Folds the nodes of all declarators into one list, which visitDeclaration turns into
     * assignments.
     */
    @Override
    public final T visitInitDeclaratorList(InitDeclaratorListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitInitDeclarator(InitDeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitStorageClassSpecifier(StorageClassSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitTypeSpecifier(TypeSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * AstBuilder replaces this so a tagged struct or union yields an ARClass and anything else
     * null.
     */
    @Override
    public T visitStructOrUnionSpecifier(StructOrUnionSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitStructOrUnion(StructOrUnionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext44(RuleContext44 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext45(RuleContext45 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext46(RuleContext46 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext47(RuleContext47 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext48(RuleContext48 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitEnumSpecifier(EnumSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext50(Rule50Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext51(Rule51Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext52(Rule52Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext53(ParserRuleContext53 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitTypeQualifier(TypeQualifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext55(ParserRuleContext55 ctx) {
        return visitChildren(ctx);
    }

    /**
     * Rule56Context.accept dispatches here when the visitor is a RuleVisitor.
     */
    @Override
    public final T visitRuleContext56(Rule56Context ctx) {
        return visitChildren(ctx);
    }

    /**
     * Its folded Identifier nodes give visitFunctionDefinition the function name and then the
     * remaining names.
     */
    @Override
    public final T visitDeclarator(DeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitDirectDeclarator(DirectDeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext59(RuleContext59 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext60(ParserRuleContext60 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext61(ParserRuleContext61 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext63(RuleContext63 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext64(RuleContext64 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitPointer(PointerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext66(Rule66Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitParameterTypeList(ParameterTypeListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitParameterList(ParameterListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitParameterDeclaration(ParameterDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext70(Rule70Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitTypeName(TypeNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitAbstractDeclarator(AbstractDeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext73(RuleContext73 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitTypedefName(TypedefNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitInitializer(InitializerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext76(Rule76Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext77(RuleContext77 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext78(ParserRuleContext78 ctx) {
        return visitChildren(ctx);
    }

    /**
     * AstBuilder overrides this to drop the subtree; here the children would be folded.
     */
    @Override
    public T visitIgnored(IgnoredContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext80(RuleContext80 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext81(ParserRuleContext81 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext82(RuleContext82 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext83(ParserRuleContext83 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext84(RuleContext84 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext85(RuleContext85 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext86(Rule86Context ctx) {
        return visitChildren(ctx);
    }

    /**
     * Its folded nodes become the method body in visitFunctionDefinition, with nested blocks
     * flattened into it.
     */
    @Override
    public final T visitCompoundStatement(CompoundStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitBlockItem(BlockItemContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext89(ParserRuleContext89 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitExpressionStatement(ExpressionStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Condition and branches fold into one flat list; no branch structure survives.
     */
    @Override
    public final T visitIfStatement(IfStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Flattened the same way as if statements.
     */
    @Override
    public final T visitSwitchStatement(SwitchStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext93(ParserRuleContext93 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext94(ParserRuleContext94 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext95(Rule95Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext96(Rule96Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext97(ParserRuleContext97 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext98(RuleContext98 ctx) {
        return visitChildren(ctx);
    }

    /**
     * Used only by visitors other than AstBuilder, which wraps returned nodes in Return.
     */
    @Override
    public T visitReturnStatement(ReturnStatementContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * AstBuilder replaces this to build an ARMethod.
     */
    @Override
    public T visitFunctionDefinition(FunctionDefinitionContext ctx) {
        return visitChildren(ctx);
    }
}
