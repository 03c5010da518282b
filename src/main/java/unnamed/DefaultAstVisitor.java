package unnamed;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Visits the children of every rule by default; only methods that are not final can be overridden
 * to build nodes.
 */
public class DefaultAstVisitor<T> extends AbstractParseTreeVisitor<T> implements RuleVisitor<T> {

    @Override
    public T visitRuleContext0(RootContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext1(CalleeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext2(PrimaryExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext3(TreeCodeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext4(ConstructorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext5(RuleContext5 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext6(PostfixExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext8(AccessContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext9(NameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext10(FunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext11(ArgumentListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext12(ParserRuleContext12 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext13(UnaryExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext14(UnaryOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext15(CastExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext16(MultiplicativeExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext17(AdditiveExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext18(ShiftExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext19(RelationalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext20(EqualityExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext21(AndExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext22(ExclusiveOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext23(InclusiveOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext24(LogicalAndExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext25(LogicalOrExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext26(ConditionalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext27(AssignmentExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext28(AssignmentOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext29(ExpressionContext ctx) {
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

    @Override
    public T visitRuleContext35(DeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext36(DeclarationSpecifiersContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext37(DeclarationSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext38(InitDeclaratorListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext39(InitDeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext40(StorageClassSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext41(TypeSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext42(StructOrUnionSpecifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext43(StructOrUnionContext ctx) {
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
    public final T visitRuleContext49(EnumSpecifierContext ctx) {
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
    public final T visitRuleContext54(TypeQualifierContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext55(ParserRuleContext55 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext56(Rule56Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext57(DeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext58(DirectDeclaratorContext ctx) {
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
    public final T visitRuleContext65(PointerContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext66(Rule66Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext67(ParameterTypeListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext68(ParameterListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext69(ParameterDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext70(Rule70Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext71(TypeNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext72(AbstractDeclaratorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext73(RuleContext73 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext74(TypedefNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext75(InitializerContext ctx) {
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

    @Override
    public T visitRuleContext79(IgnoredContext ctx) {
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

    @Override
    public final T visitRuleContext87(CompoundStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext88(BlockItemContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext89(ParserRuleContext89 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext90(ExpressionStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext91(IfStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext92(SwitchStatementContext ctx) {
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

    @Override
    public T visitRuleContext99(ReturnStatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext103(FunctionDefinitionContext ctx) {
        return visitChildren(ctx);
    }
}
