package unnamed;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Visits the children of every rule by default; only methods that are not final can be overridden
 * to build nodes.
 */
public class DefaultAstVisitor<T> extends AbstractParseTreeVisitor<T> implements RuleVisitor<T> {

    @Override
    public T visitRuleContext0(ParserRuleContext0 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext1(RuleContext1 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext2(RuleContext2 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext3(RuleContext3 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext4(RuleContext4 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext5(RuleContext5 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext6(RuleContext6 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext8(Rule8Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext9(Rule9Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext10(Rule10Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext11(Rule11Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext12(ParserRuleContext12 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext13(ParserRuleContext13 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext14(ParserRuleContext14 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext15(ParserRuleContext15 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext16(Rule16Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext17(Rule17Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext18(RuleContext18 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext19(RuleContext19 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext20(Rule20Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext21(ParserRuleContext21 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext22(Rule22Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext23(RuleContext23 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext24(Rule24Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext25(Rule25Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext26(ParserRuleContext26 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext27(ParserRuleContext27 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext28(ParserRuleContext28 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext29(ParserRuleContext29 ctx) {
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
    public T visitRuleContext35(Rule35Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext36(Rule36Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext37(Rule37Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext38(RuleContext38 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext39(RuleContext39 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext40(RuleContext40 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext41(RuleContext41 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext42(RuleContext42 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext43(RuleContext43 ctx) {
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
    public final T visitRuleContext49(Rule49Context ctx) {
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
    public final T visitRuleContext54(RuleContext54 ctx) {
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
    public final T visitRuleContext57(Rule57Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext58(RuleContext58 ctx) {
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
    public final T visitRuleContext65(Rule65Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext66(Rule66Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext67(RuleContext67 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext68(RuleContext68 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext69(Rule69Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext70(Rule70Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext71(ParserRuleContext71 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext72(RuleContext72 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext73(RuleContext73 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext74(Rule74Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext75(Rule75Context ctx) {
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
    public T visitRuleContext79(RuleContext79 ctx) {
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
    public final T visitRuleContext87(ParserRuleContext87 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext88(ParserRuleContext88 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext89(ParserRuleContext89 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext90(RuleContext90 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext91(Rule91Context ctx) {
        return visitChildren(ctx);
    }

    @Override
    public final T visitRuleContext92(ParserRuleContext92 ctx) {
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
    public T visitRuleContext99(RuleContext99 ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleContext103(ParserRuleContext103 ctx) {
        return visitChildren(ctx);
    }
}
