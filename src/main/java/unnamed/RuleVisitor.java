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
    T visitRoot(RootContext ctx);
    T visitCallee(CalleeContext ctx);
    T visitPrimaryExpression(PrimaryExpressionContext ctx);
    T visitTreeCode(TreeCodeContext ctx);
    T visitConstructor(ConstructorContext ctx);
    T visitRuleContext5(RuleContext5 ctx);
    T visitPostfixExpression(PostfixExpressionContext ctx);
    T visitAccess(AccessContext ctx);
    T visitName(NameContext ctx);
    T visitFunctionCall(FunctionCallContext ctx);
    T visitArgumentList(ArgumentListContext ctx);
    T visitRuleContext12(ParserRuleContext12 ctx);
        T visitUnaryExpression(UnaryExpressionContext ctx);
            T visitUnaryOperator(UnaryOperatorContext ctx);
        T visitCastExpression(CastExpressionContext ctx);
    T visitMultiplicativeExpression(MultiplicativeExpressionContext ctx);
    T visitAdditiveExpression(AdditiveExpressionContext ctx);
    T visitShiftExpression(ShiftExpressionContext ctx);
    T visitRelationalExpression(RelationalExpressionContext ctx);
    T visitEqualityExpression(EqualityExpressionContext ctx);
    T visitAndExpression(AndExpressionContext ctx);
    T visitExclusiveOrExpression(ExclusiveOrExpressionContext ctx);
    T visitInclusiveOrExpression(InclusiveOrExpressionContext ctx);
    T visitLogicalAndExpression(LogicalAndExpressionContext ctx);
    T visitLogicalOrExpression(LogicalOrExpressionContext ctx);
    T visitConditionalExpression(ConditionalExpressionContext ctx);
        T visitAssignmentExpression(AssignmentExpressionContext ctx);
            T visitAssignmentOperator(AssignmentOperatorContext ctx);
            T visitExpression(ExpressionContext ctx);
    T visitRuleContext30(Rule30Context ctx);
    T visitRuleContext31(Rule31Context ctx);
    T visitRuleContext32(ParserRuleContext32 ctx);
    T visitRuleContext33(ParserRuleContext33 ctx);
    T visitRuleContext34(Rule34Context ctx);
    T visitDeclaration(DeclarationContext ctx);
        T visitDeclarationSpecifiers(DeclarationSpecifiersContext ctx);
            T visitDeclarationSpecifier(DeclarationSpecifierContext ctx);
                T visitInitDeclaratorList(InitDeclaratorListContext ctx);
                T visitInitDeclarator(InitDeclaratorContext ctx);
                T visitStorageClassSpecifier(StorageClassSpecifierContext ctx);
                T visitTypeSpecifier(TypeSpecifierContext ctx);
                T visitStructOrUnionSpecifier(StructOrUnionSpecifierContext ctx);
                T visitStructOrUnion(StructOrUnionContext ctx);
                T visitRuleContext44(RuleContext44 ctx);
                T visitRuleContext45(RuleContext45 ctx);
                T visitRuleContext46(RuleContext46 ctx);
                T visitRuleContext47(RuleContext47 ctx);
                T visitRuleContext48(RuleContext48 ctx);
            T visitEnumSpecifier(EnumSpecifierContext ctx);
                T visitRuleContext50(Rule50Context ctx);
                    T visitRuleContext51(Rule51Context ctx);
                        T visitRuleContext52(Rule52Context ctx);
                            T visitRuleContext53(ParserRuleContext53 ctx);
                            T visitTypeQualifier(TypeQualifierContext ctx);
                                T visitRuleContext55(ParserRuleContext55 ctx);
                        T visitRuleContext56(Rule56Context ctx);
                            T visitDeclarator(DeclaratorContext ctx);
                                T visitDirectDeclarator(DirectDeclaratorContext ctx);
                                T visitRuleContext59(RuleContext59  ctx);
                                    T visitRuleContext60(ParserRuleContext60 ctx);
                                    T visitRuleContext61(ParserRuleContext61 ctx);
                    T visitRuleContext63(RuleContext63 ctx);
                    T visitRuleContext64(RuleContext64 ctx);
            T visitPointer(PointerContext ctx);
                T visitRuleContext66(Rule66Context ctx);
                    T visitParameterTypeList(ParameterTypeListContext ctx);
                    T visitParameterList(ParameterListContext ctx);
                T visitParameterDeclaration(ParameterDeclarationContext ctx);
                    T visitRuleContext70(Rule70Context ctx);
                        T visitTypeName(TypeNameContext ctx);
                            T visitAbstractDeclarator(AbstractDeclaratorContext ctx);
                            T visitRuleContext73(RuleContext73 ctx);
                    T visitTypedefName(TypedefNameContext ctx);
                        T visitInitializer(InitializerContext ctx);
                        T visitRuleContext76(Rule76Context ctx);
                            T visitRuleContext77(RuleContext77 ctx);
                            T visitRuleContext78(ParserRuleContext78 ctx);
                                T visitIgnored(IgnoredContext ctx);
                                T visitRuleContext80(RuleContext80 ctx);
                                    T visitRuleContext81(ParserRuleContext81 ctx);
                                    T visitRuleContext82(RuleContext82 ctx);
                            T visitRuleContext83(ParserRuleContext83 ctx);
                            T visitRuleContext84(RuleContext84 ctx);
                            T visitRuleContext85(RuleContext85 ctx);
                        T visitRuleContext86(Rule86Context ctx);
                            T visitCompoundStatement(CompoundStatementContext ctx);
                            T visitBlockItem(BlockItemContext ctx);
                                T visitRuleContext89(ParserRuleContext89 ctx);
                                T visitExpressionStatement(ExpressionStatementContext ctx);
                            T visitIfStatement(IfStatementContext ctx);
    T visitSwitchStatement(SwitchStatementContext ctx);
    T visitRuleContext93(ParserRuleContext93 ctx);
    T visitRuleContext94(ParserRuleContext94 ctx);
    T visitRuleContext95(Rule95Context ctx);
    T visitRuleContext96(Rule96Context ctx);
    T visitRuleContext97(ParserRuleContext97 ctx);
    T visitRuleContext98(RuleContext98 ctx);
    T visitReturnStatement(ReturnStatementContext ctx);

    T visitFunctionDefinition(FunctionDefinitionContext ctx);
}
