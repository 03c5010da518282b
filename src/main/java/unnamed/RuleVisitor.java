package unnamed;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Typed callbacks for each parse rule context. Rule contexts call the matching method from accept
 * only when the visitor implements this interface; otherwise they fall back to visitChildren.
 * Adding a method here forces every implementation to supply it, and each context's accept must
 * call the method for its own type, or dispatch reaches the wrong callback. The indentation groups callbacks under the rules they appear to belong to but has no
 * effect on compilation. Numbering is not contiguous: there is no callback for 7, 62 or 100 to
 * 102, so a context for those numbers has nothing to call here. Return type T is whatever the
 * visitor produces per node; implementations that do not care can return null. Keep parameter
 * types in step with the context classes, since each callback accepts only its own concrete
 * context type.
 */
public interface RuleVisitor<T> extends ParseTreeVisitor<T> {
    T visitRuleContext0(RootContext ctx);
    T visitRuleContext1(CalleeContext ctx);
    T visitRuleContext2(PrimaryExpressionContext ctx);
    T visitRuleContext3(TreeCodeContext ctx);
    T visitRuleContext4(ConstructorContext ctx);
    T visitRuleContext5(RuleContext5 ctx);
    T visitRuleContext6(PostfixExpressionContext ctx);
    T visitRuleContext8(AccessContext ctx);
    T visitRuleContext9(NameContext ctx);
    T visitRuleContext10(FunctionCallContext ctx);
    T visitRuleContext11(ArgumentListContext ctx);
    T visitRuleContext12(ParserRuleContext12 ctx);
        T visitRuleContext13(UnaryExpressionContext ctx);
            T visitRuleContext14(UnaryOperatorContext ctx);
        T visitRuleContext15(CastExpressionContext ctx);
    T visitRuleContext16(MultiplicativeExpressionContext ctx);
    T visitRuleContext17(AdditiveExpressionContext ctx);
    T visitRuleContext18(ShiftExpressionContext ctx);
    T visitRuleContext19(RelationalExpressionContext ctx);
    T visitRuleContext20(EqualityExpressionContext ctx);
    T visitRuleContext21(AndExpressionContext ctx);
    T visitRuleContext22(ExclusiveOrExpressionContext ctx);
    T visitRuleContext23(InclusiveOrExpressionContext ctx);
    T visitRuleContext24(LogicalAndExpressionContext ctx);
    T visitRuleContext25(LogicalOrExpressionContext ctx);
    T visitRuleContext26(ConditionalExpressionContext ctx);
        T visitRuleContext27(AssignmentExpressionContext ctx);
            T visitRuleContext28(AssignmentOperatorContext ctx);
            T visitRuleContext29(ExpressionContext ctx);
    T visitRuleContext30(Rule30Context ctx);
    T visitRuleContext31(Rule31Context ctx);
    T visitRuleContext32(ParserRuleContext32 ctx);
    T visitRuleContext33(ParserRuleContext33 ctx);
    T visitRuleContext34(Rule34Context ctx);
    T visitRuleContext35(DeclarationContext ctx);
        T visitRuleContext36(DeclarationSpecifiersContext ctx);
            T visitRuleContext37(DeclarationSpecifierContext ctx);
                T visitRuleContext38(InitDeclaratorListContext ctx);
                T visitRuleContext39(InitDeclaratorContext ctx);
                T visitRuleContext40(StorageClassSpecifierContext ctx);
                T visitRuleContext41(TypeSpecifierContext ctx);
                T visitRuleContext42(StructOrUnionSpecifierContext ctx);
                T visitRuleContext43(StructOrUnionContext ctx);
                T visitRuleContext44(RuleContext44 ctx);
                T visitRuleContext45(RuleContext45 ctx);
                T visitRuleContext46(RuleContext46 ctx);
                T visitRuleContext47(RuleContext47 ctx);
                T visitRuleContext48(RuleContext48 ctx);
            T visitRuleContext49(EnumSpecifierContext ctx);
                T visitRuleContext50(Rule50Context ctx);
                    T visitRuleContext51(Rule51Context ctx);
                        T visitRuleContext52(Rule52Context ctx);
                            T visitRuleContext53(ParserRuleContext53 ctx);
                            T visitRuleContext54(TypeQualifierContext ctx);
                                T visitRuleContext55(ParserRuleContext55 ctx);
                        T visitRuleContext56(Rule56Context ctx);
                            T visitRuleContext57(DeclaratorContext ctx);
                                T visitRuleContext58(DirectDeclaratorContext ctx);
                                T visitRuleContext59(RuleContext59  ctx);
                                    T visitRuleContext60(ParserRuleContext60 ctx);
                                    T visitRuleContext61(ParserRuleContext61 ctx);
                    T visitRuleContext63(RuleContext63 ctx);
                    T visitRuleContext64(RuleContext64 ctx);
            T visitRuleContext65(PointerContext ctx);
                T visitRuleContext66(Rule66Context ctx);
                    T visitRuleContext67(ParameterTypeListContext ctx);
                    T visitRuleContext68(ParameterListContext ctx);
                T visitRuleContext69(ParameterDeclarationContext ctx);
                    T visitRuleContext70(Rule70Context ctx);
                        T visitRuleContext71(TypeNameContext ctx);
                            T visitRuleContext72(AbstractDeclaratorContext ctx);
                            T visitRuleContext73(RuleContext73 ctx);
                    T visitRuleContext74(TypedefNameContext ctx);
                        T visitRuleContext75(InitializerContext ctx);
                        T visitRuleContext76(Rule76Context ctx);
                            T visitRuleContext77(RuleContext77 ctx);
                            T visitRuleContext78(ParserRuleContext78 ctx);
                                T visitRuleContext79(IgnoredContext ctx);
                                T visitRuleContext80(RuleContext80 ctx);
                                    T visitRuleContext81(ParserRuleContext81 ctx);
                                    T visitRuleContext82(RuleContext82 ctx);
                            T visitRuleContext83(ParserRuleContext83 ctx);
                            T visitRuleContext84(RuleContext84 ctx);
                            T visitRuleContext85(RuleContext85 ctx);
                        T visitRuleContext86(Rule86Context ctx);
                            T visitRuleContext87(CompoundStatementContext ctx);
                            T visitRuleContext88(BlockItemContext ctx);
                                T visitRuleContext89(ParserRuleContext89 ctx);
                                T visitRuleContext90(ExpressionStatementContext ctx);
                            T visitRuleContext91(IfStatementContext ctx);
    T visitRuleContext92(SwitchStatementContext ctx);
    T visitRuleContext93(ParserRuleContext93 ctx);
    T visitRuleContext94(ParserRuleContext94 ctx);
    T visitRuleContext95(Rule95Context ctx);
    T visitRuleContext96(Rule96Context ctx);
    T visitRuleContext97(ParserRuleContext97 ctx);
    T visitRuleContext98(RuleContext98 ctx);
    T visitRuleContext99(ReturnStatementContext ctx);

    T visitRuleContext103(FunctionDefinitionContext ctx);
}
